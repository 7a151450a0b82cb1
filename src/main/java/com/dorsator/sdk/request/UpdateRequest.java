/*
 * Asks the server for update information and, when its version is greater than the game version,
 * shows an update dialog on the UI thread whose positive button opens the download URL in a VIEW
 * intent. The force value decides which dialog appears, if any. check stores the activity and the
 * URL in fields that the listener reads later, when the user presses a button.
 */
package com.dorsator.sdk.request;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.util.log.Logger;
import com.dorsator.sdk.util.dialog.DialogHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateRequest {
    private String downloadUrl;
    private Activity activity;
    /**
     * Only BUTTON_POSITIVE (value -1) opens the download; any other option is just logged.
     */
    private GBSDKListener listener = new GBSDKListener() {
        @Override
        public void message(int option) {
            super.message(option);
            Logger.debug("GBHttpUpdateRequest", option + "");
            if (option == DialogInterface.BUTTON_POSITIVE) {
                UpdateRequest.this.openDownload();
            }
        }
    };

    private void openDownload() {
        // The activity is set by check, so this does nothing if check never ran.
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(UpdateRequest.this.downloadUrl));
                    UpdateRequest.this.activity.startActivity(intent);
                }
            });
        }
    }

    public void check(Activity activity) {
        this.activity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String signedQuery = HttpUtil.signedQuery(new HashMap());
                try {
                    String json = HttpUtil.get(ApiPaths.buildUrl(GlobalState.getInstance().testMode, ApiPaths.serviceUpdates), signedQuery);
                    JSONObject response = new JSONObject(json);
                    String code = response.optString("code");
                    JSONObject data = response.optJSONObject("data");
                    // Versions are compared as strings, so for example server "1.3" against game
                    // "1.2" is greater and shows a dialog, while a missing version "" never does.
                    if (code != null && code.equalsIgnoreCase("1") && data != null && data.optString("version").compareTo(GlobalState.getInstance().gameVersion) > 0) {
                        // Stored before the dialog appears, because openDownload reads it when the
                        // positive button is pressed.
                        UpdateRequest.this.downloadUrl = data.optString("download");
                        final String force = data.optString("force");
                        JSONObject text = data.optJSONObject("text");
                        final String hint = text.optString("hint");
                        final String downloadText = text.optString("download");
                        final String okText = text.optString("ok");
                        final String laterText = text.optString("later");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // force "1" shows showUpdateDialog with a later button; "2" shows
                                // showUpdateAlert without one and passes true; any other value
                                // shows nothing.
                                if (force == null || !force.equals("1")) {
                                    if (force == null || !force.equals("2")) {
                                        return;
                                    }
                                    DialogHelper.showUpdateAlert(activity, hint, downloadText, okText, true, UpdateRequest.this.listener);
                                    return;
                                }
                                DialogHelper.showUpdateDialog(activity, hint, downloadText, okText, laterText, UpdateRequest.this.listener);
                            }
                        });
                    }
                    // Logged for any parsed response, whether or not a dialog was shown.
                    Logger.debug("jsonString = ", json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
