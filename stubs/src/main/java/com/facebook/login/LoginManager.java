// Stand-in for the Facebook SDK's LoginManager, as FacebookLogin uses it. Sign-in starts an Activity
// for result (ACTION_LOGIN, REQUEST_CODE); whoever plays Facebook answers RESULT_OK with EXTRA_TOKEN and
// EXTRA_USER_ID, or EXTRA_ERROR for an error; RESULT_CANCELED or no token is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final int REQUEST_CODE = 1115;
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager instance = new LoginManager();
    private AccessToken accessToken;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The session of the last sign-in; null when signed out. */
    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_CANCELED || token == null) {
                    callback.onCancel();
                } else {
                    accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    public void logOut() {
        accessToken = null;
    }
}
