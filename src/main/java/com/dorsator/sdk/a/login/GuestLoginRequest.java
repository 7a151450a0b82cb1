/*
 * Signs in a new guest: an empty param map is signed and posted to the guestLogin path, and the
 * reply is parsed with login type "Guest". It answers through the four-argument login with false.
 */
package com.dorsator.sdk.a.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.LoginResult;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

import java.util.HashMap;

// Signs in a new guest account; replies login(success, message, user, false).
public class GuestLoginRequest extends AccountRequest {
	public GuestLoginRequest() {
		super(ApiPaths.guestLogin, "Guest");
	}

	/**
	 * Guest sign-in has no fields, but the empty map still goes through signing.
	 */
	public void send(Context context, GBSDKListener listener) {
		send(context, new HashMap<String, String>(), listener);
	}

	@Override
	protected void reply(GBSDKListener listener, LoginResult result) {
		listener.login(result.success, result.message, result.userInfo, false);
	}
}
