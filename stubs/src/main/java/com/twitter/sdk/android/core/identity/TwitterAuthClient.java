// Stand-in for the Twitter Kit's TwitterAuthClient, as TwitterLogin uses it. authorize starts an
// Activity for result (ACTION_LOGIN, REQUEST_CODE) carrying EXTRA_CONSUMER_KEY; whoever plays Twitter
// answers RESULT_OK with EXTRA_TOKEN, EXTRA_SECRET, EXTRA_USER_ID (a long) and EXTRA_USER_NAME.
// RESULT_CANCELED or no token is a failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final String ACTION_LOGIN = "com.twitter.sdk.android.stub.LOGIN";
    public static final int REQUEST_CODE = 1114;
    public static final String EXTRA_CONSUMER_KEY = "consumerKey";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SECRET = "secret";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_USER_NAME = "userName";

    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_CONSUMER_KEY, Twitter.config.authConfig.consumerKey);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Hands the result of REQUEST_CODE to the pending callback, once. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback<TwitterSession> cb = callback;
        callback = null;
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_CANCELED || token == null) {
            cb.failure(new TwitterException("Twitter sign-in cancelled"));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, data.getStringExtra(EXTRA_SECRET)),
                data.getLongExtra(EXTRA_USER_ID, 0L), data.getStringExtra(EXTRA_USER_NAME));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        cb.success(new Result<TwitterSession>(session));
    }
}
