package com.dorsator.sdk.a.login;

import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Registers an own account (userName, password) and signs it in.
public class RegisterRequest extends AccountRequest {
	public RegisterRequest() {
		super(ApiPaths.register, "GameBegin");
	}
}
