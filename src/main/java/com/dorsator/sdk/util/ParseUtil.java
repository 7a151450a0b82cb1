package com.dorsator.sdk.util;

public class ParseUtil {

    // fallback when s is not an int
    public static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
