package com.dorsator.sdk.util.screen;

import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Sets the application's density so that designWidth dp fill the screen's width.
 */
public class ScreenAdapter {
    private Application application;
    private float designWidth;

    public ScreenAdapter(Application application, float designWidth) {
        this.application = application;
        this.designWidth = designWidth;
    }

    public void apply() {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        float density = metrics.widthPixels / designWidth;
        // the font scale chosen by the user is kept
        metrics.scaledDensity = density * (metrics.scaledDensity / metrics.density);
        metrics.density = density;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
