/*
 * Signs in with Facebook: the given params are signed and POSTed to the facebookLogin path, and
 * the user in the reply is tagged "Facebook".
 */
package com.dorsator.sdk.net.api.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

import java.util.HashMap;

// Signs in with a Facebook account (login mode).
public class FacebookLegacyLoginRequest extends AccountRequest {
	public FacebookLegacyLoginRequest() {
		super(ApiPaths.facebookLogin, "Facebook");
	}

	public void loginWithFacebook(Context context, HashMap<String, String> params, GBSDKListener listener) {
		send(context, params, listener);
	}
}
