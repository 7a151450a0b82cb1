/*
 * Polls the server for the latest tms value, stores it in GlobalState, and flags and notifies the
 * floating controller when it is newer than the value saved on the device. The first start creates
 * a Handler on the UI thread and runs pollTask after 10 ms; later calls only refresh the params
 * and activity and issue a single request. pollTask then reschedules itself at the configured
 * interval.
 */
package com.dorsator.sdk.request;

import android.app.Activity;
import android.os.Handler;

import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.ui.floating.FloatingController;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class PeriodicTmsRequest {
    private Activity activity;
    private Handler handler;
    private HashMap params;
    /**
     * Each run sends one request and, when the interval allows, reposts itself, keeping a single
     * polling chain on the handler.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            PeriodicTmsRequest.this.requestTms();
            // Interval is configured in minutes; polling repeats only for about a minute or more
            long interval = GlobalState.getInstance().config.updateCustomerTime * 60 * 1000;
            if (interval >= 59000) {
                PeriodicTmsRequest.this.handler.sendEmptyMessage(1);
                PeriodicTmsRequest.this.handler.postDelayed(this, interval);
            }
        }
    };

    private void requestTms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the params from the most recent start call, read when the thread runs.
                String signedQuery = HttpUtil.signedQuery(PeriodicTmsRequest.this.params);
                try {
                    String json = HttpUtil.get(ApiPaths.buildUrl(GlobalState.getInstance().testMode, ApiPaths.customerLastTime), signedQuery);
                    JSONObject response = new JSONObject(json);
                    String code = response.optString("code");
                    JSONObject data = response.optJSONObject("data");
                    if (code != null && code.equalsIgnoreCase("1") && data != null) {
                        String lastTms = data.optString("lastTms");
                        // Stored even when it turns out not to be newer than the saved value.
                        GlobalState.getInstance().lastTms = lastTms;
                        PeriodicTmsRequest.this.handleTms(PeriodicTmsRequest.this.activity, lastTms);
                    }
                    Logger.debug("jsonString = ", json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void handleTms(Activity activity, String lastTms) {
        if (activity != null) {
            String savedTms = AppUtil.getLastTms(activity);
            // Compared as strings ignoring case: null or "0" counts as no value, and for example
            // saved "1500" with server "1600" is greater, so it is flagged as new.
            if (lastTms == null || lastTms.compareToIgnoreCase("0") == 0 || lastTms.compareToIgnoreCase(savedTms) <= 0) {
                GlobalState.getInstance().hasNewTms = false;
            } else {
                GlobalState.getInstance().hasNewTms = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FloatingController.getInstance().notifyNewTms();
                    }
                });
            }
        }
    }

    private void schedulePoll() {
        // The 10 ms delay runs the first poll almost at once on the handler's thread.
        this.handler.postDelayed(this.pollTask, 10L);
    }

    public void start(Activity activity, HashMap<String, String> params) {
        this.params = params;
        this.activity = activity;
        // The handler is created only once, so repeated start calls do not start extra polling
        // chains.
        if (this.handler == null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PeriodicTmsRequest.this.handler = new Handler();
                    PeriodicTmsRequest.this.schedulePoll();
                }
            });
        } else {
            requestTms();
        }
    }
}
