package com.dorsator.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * The floating menu as MenuRequest fetches it.
 */
public class FloatConfig {
    public Rect margin;
    public boolean show;
    public ArrayList<FloatItem> items = new ArrayList<FloatItem>();
    // True while any item is new.
    public boolean hasNew;
}
