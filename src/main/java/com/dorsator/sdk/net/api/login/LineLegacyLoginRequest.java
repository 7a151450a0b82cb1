/*
 * Signs in with LINE: the given params are signed and POSTed to the lineLogin path, and the user
 * in the reply is tagged "Line".
 */
package com.dorsator.sdk.net.api.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

import java.util.HashMap;

// Signs in with a LINE account (login mode).
public class LineLegacyLoginRequest extends AccountRequest {
	public LineLegacyLoginRequest() {
		super(ApiPaths.lineLogin, "Line");
	}

	public void loginWithLine(Context context, HashMap<String, String> params, GBSDKListener listener) {
		send(context, params, listener);
	}
}
