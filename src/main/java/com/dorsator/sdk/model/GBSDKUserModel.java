package com.dorsator.sdk.model;

/**
 * The signed-in user, as the portal's login replies give it (see LoginResult.parse).
 */
public class GBSDKUserModel {
	public String uid;
	public String token;
	public String userName;
	// "Guest", "GameBegin", "Facebook", "GooglePlay", "Line" or "Twitter"
	public String logintype;
	public String psd;

	// A guest (quick login) account, which the SDK offers to bind
	public boolean isQLUser() {
		return "Guest".equalsIgnoreCase(logintype);
	}
}
