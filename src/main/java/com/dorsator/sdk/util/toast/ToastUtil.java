package com.dorsator.sdk.util.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    // must run on the UI thread
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
