// Stand-in for the LINE SDK's LineApiClient, as LineLogin uses it: logout ends the LINE session.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClient {
    public void logout() {
        LineLoginApi.profile = null;
    }
}
