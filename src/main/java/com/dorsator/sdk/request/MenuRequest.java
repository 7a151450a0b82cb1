/*
 * Requests the floating-menu definition with the caller's parameters on a background thread, fills
 * the shared FloatConfig in GlobalState with margin, visibility and items, and shows the floating
 * controller on the UI thread when at least one item exists. Exceptions are only printed, and
 * nothing retries. The raw response is logged whenever it parses and is not cut short by a missing
 * data object.
 */
package com.dorsator.sdk.request;

import android.app.Activity;
import android.graphics.Rect;

import com.dorsator.sdk.model.FloatConfig;
import com.dorsator.sdk.model.FloatItem;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.ui.floating.FloatingController;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuRequest {
    public void fetchMenu(final Activity activity, final HashMap<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String signedQuery = HttpUtil.signedQuery(params);
                try {
                    String json = HttpUtil.get(ApiPaths.buildUrl(GlobalState.getInstance().testMode, ApiPaths.serviceInit), signedQuery);
                    JSONObject response = new JSONObject(json);
                    String code = response.optString("code");
                    if (code != null && code.equalsIgnoreCase("1")) {
                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            return;
                        }
                        final FloatConfig floatConfig = GlobalState.getInstance().floatConfig;
                        // getJSONObject, getJSONArray and parseInt throw when view, margin or any
                        // of the four entries is missing or non-numeric, which ends the run before
                        // items are touched.
                        JSONArray margin = data.getJSONObject("view").getJSONArray("margin");
                        floatConfig.margin = new Rect(Integer.parseInt(margin.getString(0)), Integer.parseInt(margin.getString(1)), Integer.parseInt(margin.getString(2)), Integer.parseInt(margin.getString(3)));
                        floatConfig.show = data.optBoolean("show");
                        // Clearing first makes a repeated fetch replace the previous items rather
                        // than append to them.
                        if (floatConfig.items != null) {
                            floatConfig.items.clear();
                        }
                        JSONArray menu = data.optJSONArray("menu");
                        // A missing menu skips the loop, so items stays empty and the controller
                        // is not shown.
                        for (int i = 0; menu != null && i < menu.length(); i++) {
                            JSONObject menuItem = menu.getJSONObject(i);
                            FloatItem floatItem = new FloatItem();
                            floatItem.key = menuItem.optString("key");
                            floatItem.title = menuItem.optString("title");
                            floatItem.icon = menuItem.optString("icon");
                            floatItem.href = menuItem.optString("href");
                            floatItem.time = menuItem.optString("time");
                            floatItem.langs = menuItem.optString("langs");
                            floatItem.tmsEffect = menuItem.optString("tms_effect");
                            floatItem.tmsExpire = menuItem.optString("tms_expire");
                            floatConfig.items.add(floatItem);
                            // Whether an item is new comes from AppUtil using the item's key and
                            // time; hasNew becomes true once any item is new, and this method
                            // never resets it to false.
                            if (AppUtil.isNewMenuItem(activity, floatItem.key, floatItem.time)) {
                                floatItem.isNew = true;
                                floatConfig.hasNew = true;
                            }
                        }
                        if (floatConfig.items != null && floatConfig.items.size() > 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FloatingController.getInstance().show(activity, floatConfig);
                                }
                            });
                        }
                    }
                    // Reached for both success and non-"1" codes, but skipped by the early return
                    // at a missing data object and by exceptions.
                    Logger.debug("jsonString = ", json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
