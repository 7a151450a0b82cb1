// Stand-in for the LINE SDK's LineLoginApi, as LineLogin uses it. The login Intent (ACTION_LOGIN)
// carries EXTRA_CHANNEL_ID; whoever plays LINE answers with EXTRA_USER_ID and EXTRA_DISPLAY_NAME, or
// EXTRA_ERROR for an error. No data or no user id is a cancel.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.stub.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ERROR = "error";

    /** The session of the last sign-in; LineApiClient.logout clears it. */
    public static LineProfile profile;

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, error);
        }
        if (data == null || data.getStringExtra(EXTRA_USER_ID) == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, "cancelled");
        }
        profile = new LineProfile(data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_DISPLAY_NAME));
        return new LineLoginResult(LineApiResponseCode.SUCCESS, profile, null);
    }
}
