// Stand-in for Google Play services' GoogleSignInApi (Auth.GoogleSignInApi), as GoogleLogin uses it.
// The sign-in Intent (ACTION_SIGN_IN) carries EXTRA_SERVER_CLIENT_ID and EXTRA_REQUEST_EMAIL; whoever
// plays Google answers with EXTRA_ID, EXTRA_DISPLAY_NAME, EXTRA_EMAIL and EXTRA_ID_TOKEN. No data or
// no id is a cancel (no account).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.stub.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "idToken";

    private GoogleSignInAccount account;

    /** The session of the last sign-in; null when signed out. */
    public GoogleSignInAccount getSignedInAccount() {
        return account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_SERVER_CLIENT_ID, client.signInOptions.serverClientId);
        intent.putExtra(EXTRA_REQUEST_EMAIL, client.signInOptions.requestEmail);
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(null);
        }
        account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN));
        return new GoogleSignInResult(account);
    }

    public void signOut(GoogleApiClient client) {
        account = null;
    }
}
