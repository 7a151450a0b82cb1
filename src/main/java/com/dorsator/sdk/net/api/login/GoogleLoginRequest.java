/*
 * Binds to Google: the given params are signed and POSTed to the googleBind path, and the user in
 * the reply is tagged "GooglePlay".
 */
package com.dorsator.sdk.net.api.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

import java.util.HashMap;

// Binds the current user to a Google account (bind mode).
public class GoogleLoginRequest extends AccountRequest {
	public GoogleLoginRequest() {
		super(ApiPaths.googleBind, "GooglePlay");
	}

	public void loginWithGoogle(Context context, HashMap<String, String> params, GBSDKListener listener) {
		send(context, params, listener);
	}
}
