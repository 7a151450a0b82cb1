/*
 * A singleton that turns each call into one ReportRequest. Each call builds a map of its values,
 * adds "event" and the stored uid, and sends it. The uid from setUid applies to every report made
 * after it, and reportInfo also stores the server id in GlobalState.
 */
package com.dorsator.sdk.tracker;

import android.app.Activity;

import com.dorsator.sdk.GBSDKConstant;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.request.ReportRequest;

import java.util.HashMap;

/**
 * Reports the game's lifecycle, progress, role and charge events to the portal's stats path.
 * Each report carries "event" (the method's name), the uid once setUid was called, and its values.
 */
public class ChargeTracker {
    private static ChargeTracker instance;
    /**
     * Null until setUid is called. Calling setUid(null) stops the uid being added to later
     * reports.
     */
    private String uid;

    public static synchronized ChargeTracker getInstance() {
        if (instance == null) {
            instance = new ChargeTracker();
        }
        return instance;
    }

    /**
     * The caller's values are copied first and "event" and "uid" are written after, so those keys
     * always win. Example: after setUid("b"), reportInfo({"uid":"a"}) sends uid "b". With no uid
     * stored, a caller's "uid" stays in the map. The caller's map is copied, not changed.
     */
    private void report(String event, HashMap<String, String> values) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (values != null) {
            params.putAll(values);
        }
        params.put("event", event);
        if (uid != null) {
            params.put("uid", uid);
        }
        // Each event gets a new ReportRequest; nothing here batches or merges events.
        new ReportRequest().send(params);
    }

    /**
     * A helper for events with one value. The value may be null, which HashMap accepts.
     */
    private void report(String event, String key, String value) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put(key, value);
        report(event, values);
    }

    /**
     * The activity is not used: the lifecycle reports carry only the event name and the uid.
     */
    public void init(Activity activity) {
        report("init", null);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void onStart(Activity activity) {
        report("onStart", null);
    }

    public void onResume(Activity activity) {
        report("onResume", null);
    }

    public void onPause(Activity activity) {
        report("onPause", null);
    }

    public void onStop(Activity activity) {
        report("onStop", null);
    }

    public void onDestroy(Activity activity) {
        report("onDestroy", null);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code is sent, as text (100 becomes "100"); the permission names and
        // grant results are left out.
        report("onRequestPermissionsResult", "requestCode", String.valueOf(requestCode));
    }

    public void startResDownload() {
        report("startResDownload", null);
    }

    public void endResDownload() {
        report("endResDownload", null);
    }

    public void startGuide() {
        report("startGuide", null);
    }

    public void endGuide() {
        report("endGuide", null);
    }

    public void startUpdate() {
        report("startUpdate", null);
    }

    public void endUpdate() {
        report("endUpdate", null);
    }

    public void startLoading() {
        report("startLoading", null);
    }

    public void endLoading() {
        report("endLoading", null);
    }

    // report false keeps the event local: nothing is sent.
    public void track(String param, boolean report) {
        // With report false the method returns without building a map.
        if (report) {
            report("track", "param", param);
        }
    }

    public void track(String param, String value, boolean report) {
        if (report) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("param", param);
            values.put("value", value);
            report("track", values);
        }
    }

    public void track(String param, HashMap<String, String> info, boolean report) {
        if (report) {
            HashMap<String, String> values = new HashMap<String, String>();
            if (info != null) {
                values.putAll(info);
            }
            // "param" is written after info is copied, so it replaces any "param" key in info.
            values.put("param", param);
            report("track", values);
        }
    }

    /**
     * Role and server info. The server id is kept for ChargeManager's pay page.
     */
    public void reportInfo(HashMap<String, String> info) {
        // The server id is stored only when info has a non-null one; otherwise the earlier value
        // stays. The whole map is reported either way, including a null map, which reports only
        // the event and uid.
        if (info != null && info.get(GBSDKConstant.SERVER_ID) != null) {
            GlobalState.getInstance().serverId = info.get(GBSDKConstant.SERVER_ID);
        }
        report("reportInfo", info);
    }

    public void setScene(String scene) {
        report("setScene", "scene", scene);
    }

    public void setLevel(String level) {
        report("setLevel", "level", level);
    }

    public void onChargeStart(String productId) {
        report("onChargeStart", "productId", productId);
    }

    public void reportRequest(String orderId, String productId, String price, String currency, String channel, String extra) {
        // Null arguments stay in the map as null values.
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("orderId", orderId);
        values.put("productId", productId);
        values.put("price", price);
        values.put("currency", currency);
        values.put("channel", channel);
        values.put("extra", extra);
        report("reportRequest", values);
    }

    public void reportSuccess(String extra) {
        report("reportSuccess", "extra", extra);
    }

    public void reportFailure(String code, String message) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("code", code);
        values.put("message", message);
        report("reportFailure", values);
    }
}
