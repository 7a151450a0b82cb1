/*
 * Drives Google sign-in through GoogleApiClient and the Auth sign-in API, then sends the account's
 * details to the SDK's login request, with the request class chosen by GlobalState.bindMode. login
 * stores the activity and listener in fields and builds a client that asks for email and an ID
 * token for the configured server client id. It then launches the sign-in screen. The host must
 * forward its activity result to onActivityResult, which reads the account and hands it to
 * handleSignInAccount. That method reads the stored activity and listener, so a later login call
 * replaces them for any reply still pending.
 */
package com.dorsator.sdk.login.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.net.api.login.GoogleLegacyLoginRequest;
import com.dorsator.sdk.net.api.login.GoogleLoginRequest;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public class GoogleLogin {
    private static GoogleLogin instance;
    private static String tag = "GBGooglePlay";
    /**
     * Built by login and kept for logout. It stays null until the first login, so a logout before
     * then does nothing.
     */
    private GoogleApiClient googleApiClient;
    private Activity activity;
    private GBSDKListener listener;

    public static synchronized GoogleLogin getInstance() {
        if (instance == null) {
            instance = new GoogleLogin();
        }
        return instance;
    }
    private GoogleLogin() {}

    private void startSignIn(final Activity activity) {
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(this.googleApiClient);
        // The request code 1112 must match the case in onActivityResult, or the sign-in result is
        // never read.
        activity.startActivityForResult(intent, 1112);
    }
    private void handleSignInAccount(final GoogleSignInAccount account) {
        // A null account covers a sign-in that produced no account. That path only logs and shows
        // a toast, and the listener is not called.
        if(account != null){
            final HashMap<String, String> params = new HashMap<String, String>();
            // Each value is added only when it is non-null, so the request may lack any of
            // playerId, displayName, email or token. For example, an account with no email sends
            // just the other three keys.
            if (account.getId() != null) {
                params.put("playerId", account.getId());
            }
            if (account.getDisplayName() != null) {
                params.put("displayName", account.getDisplayName());
            }
            if (account.getEmail() != null) {
                params.put("email", account.getEmail());
            }
            if (account.getIdToken() != null) {
                params.put("token", account.getIdToken());
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.showLoading(activity);
                }
            });

            // In bind mode a success is stored in GlobalState, saved with AppUtil and reported as
            // listener.message(true), while a failure only shows a toast. Otherwise the raw result
            // goes to listener.login with false as its last argument.
            if(GlobalState.getInstance().bindMode){
                //new
                new GoogleLoginRequest().loginWithGoogle(activity, params, new GBSDKListener() {
                    @Override
                    public void login(boolean success, final String message, GBSDKUserModel user) {
                        super.login(success, message, user);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissLoading();
                                if (!success) {
                                    ToastUtil.show(activity, message);
                                }
                            }
                        });
                        if (success) {
                            GlobalState.getInstance().user = user;
                            // The user is already in GlobalState, so an exception from saveUser is
                            // printed and the listener is still told.
                            try {
                                AppUtil.saveUser(activity, user);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (listener != null){
                                listener.message(true);
                            }
                        }
                    }
                });
            }else {
                //old
                new GoogleLegacyLoginRequest().loginWithGoogle(activity, params, new GBSDKListener() {
                    @Override
                    public void login(boolean success, final String message, GBSDKUserModel user) {
                        super.login(success, message, user);
                        // The listener is called before the dismissal is posted to the UI thread,
                        // so the caller hears the result first.
                        if (listener != null){
                            listener.login(success,message,user,false);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissLoading();
                                if (!success) {
                                    ToastUtil.show(activity, message);
                                }
                            }
                        });
                    }
                });
            }
        }else{
            Log.i(GoogleLogin.tag, "Google 登录失败");
            ToastUtil.show(activity,"Google login failed");
        }
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Other request codes fall through untouched, so the host can pass every activity
            // result it receives here.
            case 1112:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                this.handleSignInAccount(result.getSignInAccount());
                break;
        }
    }
    public void login(Activity activity, GBSDKListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The id from the google_server_client_id resource is the client id for which
        // requestIdToken asks Google to issue the ID token.
        String googleServerClientId = activity.getString(R.string.google_server_client_id);
        if (googleServerClientId == null) {
            Log.i(GoogleLogin.tag, "GBGooglePlay 没有设置google_server_client_id");
        } else {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(googleServerClientId)
                    .build();
            this.googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            this.startSignIn(activity);
        }
    }

    /**
     * Signs out only through the client built by the latest login. GlobalState.user and the saved
     * user are left as they are.
     */
    public void logout() {
        if(googleApiClient != null) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
    }
}
