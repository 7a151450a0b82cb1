/*
 * Runs a Runnable on the main thread: at once when the caller is already on it, else by posting to
 * a main-looper Handler; postDelayed always posts, even from the main thread.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread.
 */
public class UiThreadPoster {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static void postDelayed(long delayMillis, Runnable runnable) {
        handler.postDelayed(runnable, delayMillis);
    }
}
