package com.dorsator.sdk.util;

import android.view.View;

/**
 * Base of the SDK's screens: each is the click listener of its views and handles clicks in
 * onViewClick.
 */
public abstract class BaseDialog implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
