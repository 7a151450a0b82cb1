// Stand-in for Google Play services' GoogleSignInResult, as GoogleLogin reads it: the account, or
// null when the sign-in was cancelled or failed.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
