// Stand-in for the LINE SDK's LineLoginResult, as LineLogin reads it: the response code, the
// profile on success and the error text otherwise.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineProfile lineProfile;
    private final String errorData;

    public LineLoginResult(LineApiResponseCode responseCode, LineProfile lineProfile, String errorData) {
        this.responseCode = responseCode;
        this.lineProfile = lineProfile;
        this.errorData = errorData;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public LineProfile getLineProfile() {
        return lineProfile;
    }

    public String getErrorData() {
        return errorData;
    }
}
