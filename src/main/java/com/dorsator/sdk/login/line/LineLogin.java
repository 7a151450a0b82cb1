/*
 * Runs LINE login with the LINE SDK and passes the user's profile to the SDK's login request, with
 * the request class picked by GlobalState.bindMode. login saves the activity and listener, builds
 * a LineApiClient for the channel id from the line_channel_id resource, and starts the LINE login
 * screen. onActivityResult reads the returned LineLoginResult and branches on its response code. A
 * success sends the profile to the server, a cancel only logs, and any other code reports the
 * error data to the listener. logout uses the client built by the last login.
 */
package com.dorsator.sdk.login.line;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.net.api.login.LineLegacyLoginRequest;
import com.dorsator.sdk.net.api.login.LineLoginRequest;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.HashMap;

public class LineLogin {
    private static LineLogin instance;
    public static synchronized LineLogin getInstance() {
        if (instance == null) {
            instance = new LineLogin();
        }
        return instance;
    }
    private LineLogin() {}
    private static String tag = "GBLine";
    /**
     * Static, so it is shared by every caller and replaced on each login. logout acts on whichever
     * client was built last.
     */
    private static LineApiClient lineApiClient;
    /**
     * Set by login and read in onActivityResult and in the request callbacks, so login must run
     * before its result comes back.
     */
    private Activity activity;
    private GBSDKListener listener;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The code 1113 must match the one passed to startActivityForResult in login. Any other
        // code is ignored, so the host can pass every result here.
        if (requestCode == 1113) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            switch (result.getResponseCode()) {
                case SUCCESS:
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The user id and display name go under the keys playId and playName, each
                    // only when non-null. For example, a profile without a display name sends
                    // playId alone.
                    if (result.getLineProfile().getUserId() != null) {
                        params.put("playId", result.getLineProfile().getUserId());
                    }
                    if (result.getLineProfile().getDisplayName() != null) {
                        params.put("playName", result.getLineProfile().getDisplayName());
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.showLoading(activity);
                        }
                    });
                    // In bind mode a success is stored in GlobalState, saved with AppUtil and
                    // reported as listener.message(true), while a failure only shows a toast.
                    // Otherwise the result goes to listener.login with false as its last argument,
                    // before the dialog is dismissed.
                    if (GlobalState.getInstance().bindMode) {
                        //new
                        new LineLoginRequest().loginWithLine(activity, params, new GBSDKListener() {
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
                                    // GlobalState.user is set first, so an exception from saveUser
                                    // is printed and the listener is still told.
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
                    }else {
                        //old
                        new LineLegacyLoginRequest().loginWithLine(activity, params, new GBSDKListener() {
                            @Override
                            public void login(boolean success, final String message, GBSDKUserModel user) {
                                super.login(success, message, user);
                                if (listener != null) {
                                    // The listener is called before the dismissal is posted to the
                                    // UI thread, so the caller is notified while the dialog is
                                    // still up.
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
                    break;
                // A cancel is only logged. The listener hears nothing, and no loading dialog was
                // shown.
                case CANCEL:
                    Log.e("ERROR", "LINE Login Canceled by user!!");
                    break;
                default:
                    Log.e("ERROR", "Login FAILED!");
                    Log.e("ERROR", result.getErrorData().toString());
                    if (listener != null) {
                        // The caller gets the error data's string form as the message, with a null
                        // user and false for success.
                        listener.login(false, result.getErrorData().toString(), null, false);
                    }
            }
        }
    }
    public void login(final Activity activity, final GBSDKListener listener) {
        this.activity = activity;
        this.listener = listener;
        String lineChannelId = activity.getString(R.string.line_channel_id);
        // The client is rebuilt on every login with the application context and the same channel
        // id as the login intent.
        LineLogin.lineApiClient = new LineApiClientBuilder(activity.getApplicationContext(),
                lineChannelId).build();
        // An exception while getting or starting the login intent is only logged, and the listener
        // is not called.
        try {
            Intent loginIntent = LineLoginApi.getLoginIntent(activity, lineChannelId);
            activity.startActivityForResult(loginIntent, 1113);
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
    }

    public void logout() {
        if(LineLogin.lineApiClient != null) {
            // Exceptions from the client's logout are printed rather than thrown to the caller.
            try {
                LineLogin.lineApiClient.logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
