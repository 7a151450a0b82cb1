/*
 * Binds to Facebook: the given params are signed and POSTed to the facebookBind path, and the user
 * in the reply is tagged "Facebook".
 */
package com.dorsator.sdk.net.api.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

import java.util.HashMap;

// Binds the current user to a Facebook account (bind mode).
public class FacebookLoginRequest extends AccountRequest {
	public FacebookLoginRequest() {
		super(ApiPaths.facebookBind, "Facebook");
	}

	public void loginWithFacebook(Context context, HashMap<String, String> params, GBSDKListener listener) {
		send(context, params, listener);
	}
}
