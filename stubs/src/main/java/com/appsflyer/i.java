// Stand-in for the AppsFlyer tracker (obfuscated com.appsflyer.i) that ConfigRequest starts with the
// dev key from the config. It records each call so a test can see what reached it.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class i {
    private static final i instance = new i();
    /** Each call as {method, arguments...}: {"init", key, listener, context}, {"application", app}, ... */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    public static i c() {
        return instance;
    }

    public void a(String key, Object listener, Context context) {
        calls.add(new Object[]{"init", key, listener, context});
    }

    public void a(Application application) {
        calls.add(new Object[]{"application", application});
    }

    public void a(Activity activity) {
        calls.add(new Object[]{"activity", activity});
    }

    public void a(Context context) {
        calls.add(new Object[]{"context", context});
    }
}
