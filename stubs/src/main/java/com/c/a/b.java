// Stand-in for the tyrantdb/TapDB tracker (com.c.a.b) that ConfigRequest starts with the
// config's app id and channel. It records each call so a test can see what reached it.
package com.c.a;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class b {
    /** Each call as {activity, appId, channel, version, debug}. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    public static void a(Activity activity, String appId, String channel, String version, boolean debug) {
        calls.add(new Object[]{activity, appId, channel, version, debug});
    }
}
