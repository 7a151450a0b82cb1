package com.dorsator.sdk.net.request.account;

import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Signs in an own account (userName, password).
public class LoginRequest extends AccountRequest {
	public LoginRequest() {
		super(ApiPaths.signIn, "GameBegin");
	}
}
