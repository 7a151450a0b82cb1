package com.dorsator.sdk.net.request.account;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.LoginResult;
import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Checks an e-mail verification code; replies message(success, message).
public class VerifyCodeRequest extends AccountRequest {
	public VerifyCodeRequest() {
		super(ApiPaths.verifyEmailCode, null);
	}

	@Override
	protected void reply(GBSDKListener listener, LoginResult result) {
		listener.message(result.success, result.message);
	}
}
