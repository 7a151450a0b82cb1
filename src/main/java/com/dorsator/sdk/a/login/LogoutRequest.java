package com.dorsator.sdk.a.login;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.LoginResult;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Tells the portal the user signed out; replies logout(success).
public class LogoutRequest extends AccountRequest {
	public LogoutRequest() {
		super(ApiPaths.signOut, null);
	}

	@Override
	protected void reply(GBSDKListener listener, LoginResult result) {
		listener.logout(result.success);
	}
}
