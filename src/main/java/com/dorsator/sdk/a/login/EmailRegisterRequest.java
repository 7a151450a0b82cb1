package com.dorsator.sdk.a.login;

import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Registers an e-mail account with its verified code and signs it in.
public class EmailRegisterRequest extends AccountRequest {
	public EmailRegisterRequest() {
		super(ApiPaths.emailRegister, "GameBegin");
	}
}
