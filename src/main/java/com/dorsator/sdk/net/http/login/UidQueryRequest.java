package com.dorsator.sdk.net.http.login;

import com.dorsator.sdk.net.AccountRequest;
import com.dorsator.sdk.net.ApiPaths;

// Manager login: loads the session of the user whose uid is sent as userUid.
public class UidQueryRequest extends AccountRequest {
	public UidQueryRequest() {
		super(ApiPaths.adminLogin, "GameBegin");
	}
}
