package com.dorsator.sdk.a.login;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.LoginResult;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Sets a new password with an e-mail code; replies message(success, message).
public class ResetPasswordRequest extends AccountRequest {
	public ResetPasswordRequest() {
		super(ApiPaths.forgetPswAlterByEmail, null);
	}

	@Override
	protected void reply(GBSDKListener listener, LoginResult result) {
		listener.message(result.success, result.message);
	}
}
