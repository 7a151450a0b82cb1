/*
 * Signs in with Google: the given params are signed and POSTed to the googleLogin path, and the
 * user in the reply is tagged "GooglePlay".
 */
package com.dorsator.sdk.net.api.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

import java.util.HashMap;

// Signs in with a Google account (login mode).
public class GoogleLegacyLoginRequest extends AccountRequest {
	public GoogleLegacyLoginRequest() {
		super(ApiPaths.googleLogin, "GooglePlay");
	}

	public void loginWithGoogle(Context context, HashMap<String, String> params, GBSDKListener listener) {
		send(context, params, listener);
	}
}
