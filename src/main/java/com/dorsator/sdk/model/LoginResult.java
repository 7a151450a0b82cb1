package com.dorsator.sdk.model;

import org.json.JSONObject;

/**
 * The outcome of an account request: success, the server's message and, for login replies, the user.
 */
public class LoginResult {
	public boolean success;
	public String message;
	public GBSDKUserModel userInfo;

	// Builds userInfo from a reply's "data" object; a null data leaves it null.
	public void parse(JSONObject data, String loginType) {
		if (data == null) {
			return;
		}
		GBSDKUserModel user = new GBSDKUserModel();
		user.uid = data.optString("uid");
		user.token = data.optString("token");
		user.userName = data.optString("userName");
		user.psd = data.optString("psd");
		user.logintype = loginType;
		userInfo = user;
	}
}
