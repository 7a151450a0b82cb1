package com.dorsator.sdk.model;

/**
 * One entry of the floating menu.
 */
public class FloatItem {
    public String key;
    public String title;
    public String icon;
    public String href;
    public String time;
    public String langs;
    public String tmsEffect;
    public String tmsExpire;
    // Not yet opened since its time changed (AppUtil keeps the seen times).
    public boolean isNew;
}
