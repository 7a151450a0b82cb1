/*
 * Writes each level to the platform log at the matching priority: debug, info and warning.
 */
package com.dorsator.sdk.util.log;

import android.util.Log;

public class LogcatOutput implements LogOutput {

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
