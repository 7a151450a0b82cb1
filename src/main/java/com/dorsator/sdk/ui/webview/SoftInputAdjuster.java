/*
 * One adjuster exists per process at a time: the first getInstance call builds it for its view,
 * and later calls return it and ignore their argument until release clears it. Its listener
 * recomputes the visible frame height on each global layout and writes it into the target's layout
 * params.
 */
package com.dorsator.sdk.ui.webview;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps the target view's height equal to the visible window area, so that a
 * fullscreen activity is not covered by the soft keyboard.
 */
public class SoftInputAdjuster {
    private static SoftInputAdjuster instance;
    private int lastHeight;
    private View targetView;
    private ViewGroup.LayoutParams layoutParams;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            adjustHeight();
        }
    };

    private SoftInputAdjuster(View targetView) {
        if (targetView == null) {
            // With a null target no listener is added, so adjustHeight never runs while instance
            // still holds this empty adjuster.
            return;
        }

        this.targetView = targetView;
        this.targetView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The params object is captured once and edited in place.
        layoutParams = this.targetView.getLayoutParams();
    }

    public static SoftInputAdjuster getInstance(View targetView) {
        if (instance != null) {
            return instance;
        }

        synchronized (SoftInputAdjuster.class) {
            if (instance == null) {
                instance = new SoftInputAdjuster(targetView);
            }
        }

        return instance;
    }

    private void adjustHeight() {
        int height = visibleHeight();
        // lastHeight starts at 0, so the first layout always writes; later it writes only on a
        // change, which stops requestLayout from looping.
        if (height != lastHeight) {
            layoutParams.height = height;
            targetView.requestLayout();
            lastHeight = height;
        }
    }

    private int visibleHeight() {
        Rect r = new Rect();
        targetView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    public void release() {
        // Clearing instance first lets the next getInstance build a fresh adjuster.
        instance = null;
        if (targetView != null) {
            targetView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }
}
