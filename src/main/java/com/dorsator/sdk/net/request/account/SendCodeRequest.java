package com.dorsator.sdk.net.request.account;

import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Sends an e-mail verification code; replies message(success, message).
public class SendCodeRequest extends AccountRequest {
	public SendCodeRequest() {
		super(ApiPaths.sendEmailVerify, null);
	}
}
