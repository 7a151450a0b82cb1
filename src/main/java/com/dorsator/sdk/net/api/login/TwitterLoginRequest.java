/*
 * Binds to Twitter: the given params are signed and POSTed to the twitterBind path, and the user
 * in the reply is tagged "Twitter".
 */
package com.dorsator.sdk.net.api.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

import java.util.HashMap;

// Binds the current user to a Twitter account (bind mode).
public class TwitterLoginRequest extends AccountRequest {
	public TwitterLoginRequest() {
		super(ApiPaths.twitterBind, "Twitter");
	}

	public void loginWithTwitter(Context context, HashMap<String, String> params, GBSDKListener listener) {
		send(context, params, listener);
	}
}
