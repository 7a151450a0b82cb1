package com.dorsator.sdk.net.request.account;

import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Checks an e-mail verification code; replies message(success, message).
public class VerifyCodeRequest extends AccountRequest {
	public VerifyCodeRequest() {
		super(ApiPaths.verifyEmailCode, null);
	}
}
