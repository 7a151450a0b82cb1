/*
 * Runs the Facebook sign-in dialog for a caller's activity and sends the returned access token to
 * the SDK's own login request. GlobalState.bindMode picks which of two request classes is used.
 * login creates a CallbackManager and starts the dialog. The host activity must then pass its
 * result into onActivityResult, which hands it to that manager and so fires the registered
 * callback. A loading dialog is shown on the UI thread before the request and dismissed once the
 * request answers.
 */
package com.dorsator.sdk.login.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.net.api.login.FacebookLegacyLoginRequest;
import com.dorsator.sdk.net.api.login.FacebookLoginRequest;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;

import java.util.Collections;
import java.util.HashMap;

/**
 * One shared instance comes from getInstance, so callbackManager is shared by every caller of
 * login.
 */
public class FacebookLogin {
    private static FacebookLogin instance;
    public static synchronized FacebookLogin getInstance() {
        if (instance == null) {
            instance = new FacebookLogin();
        }
        return instance;
    }
    private FacebookLogin() {}
    /**
     * Each login call sets this, and it is cleared after the first result is forwarded. So only
     * one activity result per login reaches the Facebook callback, and a result that arrives with
     * no login pending is dropped.
     */
    private CallbackManager callbackManager;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            callbackManager = null;
        }
    }
    public void login(final Activity activity, final GBSDKListener listener) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
        // The callback is registered after the dialog is launched. This works only because the
        // result arrives later through onActivityResult, which the host calls after login has
        // returned.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                onLoginSuccess((LoginResult)o);
            }
            @Override
            public void onCancel() {
            }
            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.login(false, e.getMessage(), null, false);
                }
            }
            public void onLoginSuccess(LoginResult loginResult) {
                // Only the token string and the user id are sent, under the keys token and userId.
                final String token = loginResult.getAccessToken().getToken();
                final String userId = loginResult.getAccessToken().getUserId();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.showLoading(activity);
                    }
                });
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("userId", userId);
                params.put("token", token);
                // In bind mode the user is stored in GlobalState, saved through AppUtil, and the
                // outer listener gets only message(true); on failure it hears nothing and a toast
                // shows the server message. Otherwise the reply is passed straight to
                // listener.login.
                if(GlobalState.getInstance().bindMode){
                    //new
                    new FacebookLoginRequest().loginWithFacebook(activity, params, new GBSDKListener() {
                        @Override
                        public void login(final boolean success, final String message, GBSDKUserModel user) {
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
                                // GlobalState.user is already set here, so an exception from
                                // saveUser is printed and does not stop listener.message from
                                // being called.
                                try {
                                    AppUtil.saveUser(activity, user);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (listener != null) {
                                    listener.message(true);
                                }
                            }
                        }
                    });
                } else {
                    //old
                    new FacebookLegacyLoginRequest().loginWithFacebook(activity, params, new GBSDKListener() {
                        @Override
                        public void login(final boolean success, final String message, GBSDKUserModel user) {
                            super.login(success, message, user);
                            // The caller is told before the dismissal, because the dismissal is
                            // posted to the UI thread afterwards. The fourth argument is always
                            // false in this branch.
                            if (listener != null) {
                                listener.login(success, message, user,false);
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
            }
        });
    }

    /**
     * Signs out of the Facebook SDK only. GlobalState.user and the user saved through AppUtil are
     * not touched here.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }
}
