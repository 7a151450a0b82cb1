/*
 * Signs in through the Twitter kit and sends the session's token, secret, user id and user name to
 * the SDK's login request, with the request class picked by GlobalState.bindMode. login first
 * initializes Twitter with the consumer key and secret from string resources, with debug logging
 * on. It then starts authorization with a new TwitterAuthClient. The host must pass its activity
 * results to onActivityResult, which forwards them to that client so its callback fires. A Twitter
 * failure is only printed. logout clears the active session in the Twitter session manager.
 */
package com.dorsator.sdk.login.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.net.api.login.TwitterLoginRequest;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.HashMap;

public class TwitterLogin {
    private static TwitterLogin instance;
    public static synchronized TwitterLogin getInstance() {
        if (instance == null) {
            instance = new TwitterLogin();
        }
        return instance;
    }

    private Context context;
    /**
     * Replaced on every login. Before the first login it is null, and onActivityResult then does
     * nothing.
     */
    private TwitterAuthClient authClient;

    private void initialize(Activity activity) {
        this.context = activity.getApplicationContext();
        String consumerKey = activity.getString(R.string.twitter_consumer_key);
        String consumerSecret = activity.getString(R.string.twitter_consumer_secret);
        // Twitter is initialized again on every login, always from the current key and secret
        // resources, with debug output and a DEBUG-level logger.
        Twitter.initialize(new TwitterConfig.Builder(activity)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(consumerKey, consumerSecret))
                .debug(true)
                .build());
    }
    private void authorize(final Activity activity, final GBSDKListener listener) {
        // A new auth client per login means only the latest authorize call receives forwarded
        // activity results.
        this.authClient = new TwitterAuthClient();
        this.authClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(final Result<TwitterSession> result)
            {
                TwitterAuthToken authToken = result.data.getAuthToken();
                String token = authToken.token;
                String secret = authToken.secret;
                String userName = result.data.getUserName();
                // The numeric user id becomes its decimal text through string concatenation, so
                // for example 12345 becomes the string 12345.
                String userId = "" + result.data.getUserId();
                // All four values are put without null checks. HashMap accepts null values, so a
                // missing user name is stored as null under userName.
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("tokenSecret", secret);
                params.put("userId", userId);
                params.put("userName", userName);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.showLoading(activity);
                    }
                });
                // In bind mode a success is stored in GlobalState, saved with AppUtil and reported
                // as listener.message(true), while a failure only shows a toast. Otherwise the
                // result is passed to listener.login with false as its last argument.
                if(GlobalState.getInstance().bindMode) {
                    //new
                    new TwitterLoginRequest().loginWithTwitter(activity, params, new GBSDKListener() {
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
                                // GlobalState.user is set before saving, so an exception from
                                // saveUser is printed and listener.message still runs.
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
                    new com.dorsator.sdk.a.login.TwitterLogin().loginWithTwitter(activity, params, new GBSDKListener() {
                        @Override
                        public void login(boolean success, final String message, GBSDKUserModel user) {
                            super.login(success, message, user);
                            // The caller is notified before the dismissal is posted to the UI
                            // thread.
                            if (listener != null) {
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
            }
            @Override
            public void failure(TwitterException e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Forwards every result without checking the request code, so the auth client decides what to
     * do with each one.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.authClient != null) {
            this.authClient.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * initialize must run before authorize, because the auth client needs the Twitter kit to be
     * set up first.
     */
    public void login(final Activity activity, final GBSDKListener listener) {
        this.initialize(activity);
        this.authorize(activity, listener);
    }

    public void logout() {
        // Only the active Twitter session is cleared. GlobalState.user and the user saved through
        // AppUtil stay as they are.
        if(TwitterCore.getInstance().getSessionManager() != null) {
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        }
    }
}
