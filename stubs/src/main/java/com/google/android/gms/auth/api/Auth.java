// Stand-in for Google Play services' Auth entry points, as GoogleLogin uses them: the sign-in API
// to add to a GoogleApiClient and the GoogleSignInApi that starts and reads a sign-in.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
