package com.dorsator.sdk.a.login;

import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Binds the current user to an own account (account, password).
public class AccountLoginRequest extends AccountRequest {
	public AccountLoginRequest() {
		super(ApiPaths.bindByEmail, "GameBegin");
	}
}
