/*
 * Builds alert dialogs and turns a button press into a listener call that carries the button's
 * code. showConfirm is the common two-button form, and showUpdateDialog only reorders its
 * arguments into it, while showUpdateAlert has a single download button. A dialog closed by back
 * or by a tap outside reports nothing, since only button clicks reach the listener.
 */
package com.dorsator.sdk.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dorsator.sdk.GBSDKListener;

/**
 * Alert dialogs whose button choice reaches the listener's message(int) as
 * DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
 */
public class DialogHelper {

    /**
     * A null listener is allowed: the buttons then only dismiss the dialog.
     */
    private static DialogInterface.OnClickListener forward(final GBSDKListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.message(which);
                }
            }
        };
    }

    public static void showConfirm(Context context, String title, String message, String positiveText,
                                   String negativeText, GBSDKListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, forward(listener))
                .setNegativeButton(negativeText, forward(listener))
                .show();
    }

    // update with a later button: download is positive, later negative
    public static void showUpdateDialog(Context context, String message, String downloadText, String title,
                                        String laterText, GBSDKListener listener) {
        // The title comes fourth in this method's parameters but second in showConfirm's, so the
        // arguments are passed in a different order.
        showConfirm(context, title, message, downloadText, laterText, listener);
    }

    // update without a later button; a forced one cannot be dismissed with back
    public static void showUpdateAlert(Context context, String message, String downloadText, String title,
                                       boolean force, GBSDKListener listener) {
        // With force, setCancelable(false) blocks both back and outside taps, so the download
        // button is the only way to close the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!force)
                .setPositiveButton(downloadText, forward(listener))
                .show();
    }
}
