/*
 * Hides the soft keyboard for an Activity, either on demand or when a bound view receives the
 * start of a touch. bindHideKeyboardOnTouch installs a listener that calls hideKeyboard and also
 * keeps that view weakly in a static field.
 */
package com.dorsator.sdk.util.input;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

public class KeyboardUtil {
    /**
     * Keeps only the view from the latest bind call, weakly, so a finished Activity can be collected.
     */
    private static WeakReference<View> boundView;

    /**
     * 隐藏键盘。
     *
     * @param activity Activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * v：触摸该组件的时候隐藏键盘。
     *
     * @param activity Activity
     * @param v        组件
     */
    public static void bindHideKeyboardOnTouch(final Activity activity, View v) {
        boundView = new WeakReference<View>(v);
        // Replaces any touch listener already set on v.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press acts, not moves or the release, so one gesture hides the keyboard
                // once.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (activity.getCurrentFocus() != null
                            && activity.getCurrentFocus().getWindowToken() != null) {
                        hideKeyboard(activity);
                    }
                }
                // Returning false leaves the event unconsumed, so the view still gets its own
                // clicks and scrolling.
                return false;
            }
        });
    }
}
