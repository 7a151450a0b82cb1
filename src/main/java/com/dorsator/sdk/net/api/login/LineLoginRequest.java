package com.dorsator.sdk.net.api.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

import java.util.HashMap;

// Binds the current user to a LINE account (bind mode).
public class LineLoginRequest extends AccountRequest {
	public LineLoginRequest() {
		super(ApiPaths.lineBind, "Line");
	}

	public void loginWithLine(Context context, HashMap<String, String> params, GBSDKListener listener) {
		send(context, params, listener);
	}
}
