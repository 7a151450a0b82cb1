package com.dorsator.sdk.a.login;

import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Sets a new password with an e-mail code; replies message(success, message).
public class ResetPasswordRequest extends AccountRequest {
	public ResetPasswordRequest() {
		super(ApiPaths.forgetPswAlterByEmail, null);
	}
}
