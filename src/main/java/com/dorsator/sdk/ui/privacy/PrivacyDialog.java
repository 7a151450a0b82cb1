/*
 * Shows a full-screen privacy consent overlay over the activity and reports the user's choice
 * through listener.message. The constructor first reads a stored boolean; if it is set,
 * message(true) is called at once and no view is created. Otherwise showPrivacyView inflates the
 * layout, adds it over the activity content and wires its buttons. Accepting removes the overlay,
 * reports true and then stores the flag, so later instances skip the overlay. Declining removes it
 * and reports false without storing anything, so the overlay appears again next time.
 */
package com.dorsator.sdk.ui.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;

public class PrivacyDialog {
    private Activity activity;
    private GBSDKListener listener;
    /**
     * The same string names both the preferences file and the boolean key inside it; changing it
     * makes every earlier acceptance be forgotten.
     */
    private String prefsKey = "PRIVACE_LOCAL_OK";
    private boolean overseas;
    private View contentView;

    public PrivacyDialog(Activity activity, boolean overseas, GBSDKListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.overseas = overseas;
        // In the accepted case the result reaches the listener before the constructor returns, and
        // contentView stays null.
        if (isPrivacyAccepted()) {
            this.listener.message(true);
        } else {
            showPrivacyView();
        }
    }

    private void openUrl(String url) {
        // Hands the URL to whatever app handles ACTION_VIEW for it, started from the activity.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    private void removePrivacyView() {
        // Removal is posted to the UI thread, and contentView is read when the runnable runs, not
        // when it is posted; setting it to null makes a second call a no-op.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contentView != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                    contentView = null;
                }
            }
        });
    }

    private void savePrivacyAccepted() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(prefsKey, true);
        // commit writes synchronously, so the flag is on disk by the time the accept handler
        // returns.
        editor.commit();
    }

    private boolean isPrivacyAccepted() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(prefsKey, false);
    }

    public void showPrivacyView() {
        if (contentView != null) {
            removePrivacyView();
        }

        // Inflated with no parent, so its size comes from the MATCH_PARENT params passed to
        // addContentView below.
        contentView = LayoutInflater.from(activity).inflate(R.layout.gb_privacy_policy, null);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // addContentView adds the overlay as a new child above the activity's existing content
        // rather than replacing it.
        activity.addContentView(contentView, layoutParams);

        // These lookups search the whole activity window, so they reach the overlay's views only
        // after addContentView has attached it.
        TextView privacyContent = (TextView) activity.findViewById(R.id.gb_gamebegin_privacy_text);
        Button privacyNo = (Button) activity.findViewById(R.id.gb_gamebegin_privacy_no);
        Button privacyOk = (Button) activity.findViewById(R.id.gb_gamebegin_privacy_ok);
        Button privacy = (Button) activity.findViewById(R.id.gb_gamebegin_privacy_policy);
        Button termsOfService = (Button) activity.findViewById(R.id.gb_gamebegin_terms_service);
        String privacyStr = activity.getString(R.string.gb_privacy_name);
        String termStr = activity.getString(R.string.gb_privacy_termsofservice);
        String allowStr = activity.getString(R.string.gb_privacy_ok);
        String denyStr = activity.getString(R.string.gb_privacy_cancel);
        String tipsStr = activity.getString(R.string.gb_privacy_content);

        privacy.setText(privacyStr);
        termsOfService.setText(termStr);
        privacyOk.setText(allowStr);
        privacyNo.setText(denyStr);
        privacyContent.setText(tipsStr);

        if (!overseas) {
            // INVISIBLE hides the logo but keeps its space, so the rest of the layout does not
            // shift.
            activity.findViewById(R.id.gb_gamebegin_privacy_logo).setVisibility(View.INVISIBLE);
        }

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overseas flag picks which of two page sets the privacy and terms buttons
                // open.
                String url = "http://www.game-vendor.example/about-sdkGamePrivacy-lang-en.html";
                if (!overseas) {
                    url = "http://legal.sdk-portal.example/about-sdkGamePrivacy-lang-en.html";
                }
                openUrl(url);
            }
        });

        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.game-vendor.example/about-sdkGameService-lang-en.html";
                if (!overseas) {
                    url = "http://legal.sdk-portal.example/about-sdkGameService-lang-en.html";
                }
                openUrl(url);
            }
        });

        privacyNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePrivacyView();
                if (listener != null) {
                    listener.message(false);
                }
            }
        });

        privacyOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay removal is posted first, the listener then hears true, and the flag
                // is saved last.
                removePrivacyView();
                if (listener != null) {
                    listener.message(true);
                }
                savePrivacyAccepted();
            }
        });
    }
}
