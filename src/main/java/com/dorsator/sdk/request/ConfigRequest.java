/*
 * Fetches the SDK's server configuration on a background thread, copies its fields into the shared
 * ConfigInfo held by GlobalState, and starts the services whose keys arrive in it. start must run
 * first, because the worker thread and retryLater both use the stored activity for UI-thread work
 * and contexts. Any exception, such as a network failure or malformed JSON, shows a toast and
 * schedules another fetchConfig five seconds later, so fetching repeats until a response parses. A
 * code other than "1", or a missing data object, ends the attempt with no retry. After a full
 * parse, loaded is set and any login deferred in GlobalState is started on the UI thread.
 */
package com.dorsator.sdk.request;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;

import com.appsflyer.AppsFlyerLib;
import com.dorsator.sdk.model.ConfigInfo;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.ParseUtil;
import com.dorsator.sdk.util.log.Logger;
import com.dorsator.sdk.util.toast.ToastUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigRequest {
    /**
     * Set by start and read from worker threads for runOnUiThread, the application context and
     * loading the saved user; must be non-null before fetchConfig runs.
     */
    private Activity activity;

    /**
     * Creates the Handler inside runOnUiThread so that it binds to the main looper; the fetch
     * thread has no looper, and new Handler() there would throw.
     */
    private void retryLater() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConfigRequest.this.fetchConfig();
                    }
                }, 5000L);
            }
        });
    }

    /**
     * Each call starts a fresh thread, so overlapping calls can write the same ConfigInfo
     * concurrently.
     */
    public void fetchConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean hidden = true;
                // Signs an empty parameter map, so the request carries no extra parameters beyond
                // what signedQuery itself adds.
                String signedQuery = HttpUtil.signedQuery(new HashMap());
                try {
                    String json = HttpUtil.get(ApiPaths.buildUrl(GlobalState.getInstance().testMode, ApiPaths.serviceConfig), signedQuery);
                    JSONObject response = new JSONObject(json);
                    String code = response.optString("code");
                    // optString yields "" for a missing code, so a response without it takes this
                    // branch, which only logs and schedules no retry.
                    if (code == null || !code.equalsIgnoreCase("1")) {
                        Logger.debug("GBHttpConfigRequest", "config请求到了错误信息了");
                    } else {
                        final ConfigInfo configInfo = GlobalState.getInstance().config;
                        JSONObject data = response.optJSONObject("data");
                        // Returning here leaves loaded false and pendingLogin untouched, and no
                        // retry is scheduled.
                        if (data == null) {
                            return;
                        }
                        configInfo.facebookId = data.optString("facebookId");
                        JSONObject facebook = data.optJSONObject("facebook");
                        if (facebook != null) {
                            configInfo.fansPage = facebook.optString("fansPage");
                            configInfo.inviteButtonUrl = facebook.optString("inviteButtonUrl");
                            configInfo.appLinkUrl = facebook.optString("appLinkUrl");
                            configInfo.previewImageUrl = facebook.optString("previewImageUrl");
                        }
                        JSONObject view = data.optJSONObject("view");
                        if (view != null) {
                            // The four entries are read as left, top, right and bottom, with 0
                            // passed as the fallback for each side, also when margin is missing.
                            JSONArray margin = view.optJSONArray("margin");
                            if (margin == null) {
                                margin = new JSONArray();
                            }
                            // For example, margin ["10","20"] gives Rect(10, 20, 0, 0), because
                            // optString past the end returns "" and parseInt falls back to 0.
                            int left = ParseUtil.parseInt(margin.optString(0), 0);
                            int top = ParseUtil.parseInt(margin.optString(1), 0);
                            int right = ParseUtil.parseInt(margin.optString(2), 0);
                            int bottom = ParseUtil.parseInt(margin.optString(3), 0);
                            configInfo.viewMargin = new Rect(left, top, right, bottom);
                        }
                        // Absent keys give the opt defaults: false for optBoolean, 0 for optInt,
                        // "" for optString.
                        configInfo.hidePayPage = data.optBoolean("hidePayPage");
                        configInfo.language = data.optString("language");
                        configInfo.publisher = data.optString("publisher");
                        configInfo.copyrightIssue = data.optInt("copyrightIssue");
                        JSONArray testUsers = data.optJSONArray("testUsers");
                        if (testUsers != null) {
                            // The list is cleared only when the array is present, so an absent
                            // testUsers keeps the values from an earlier fetch; the same holds for
                            // loginList and productIdSet below.
                            configInfo.testUsers.clear();
                            int i = 0;
                            while (i < testUsers.length()) {
                                configInfo.testUsers.add(testUsers.optString(i));
                                i++;
                            }
                        }
                        JSONArray loginList = data.optJSONArray("loginList");
                        if (loginList != null) {
                            configInfo.loginList.clear();
                            for (int i = 0; i < loginList.length(); i++) {
                                configInfo.loginList.add(loginList.getString(i));
                            }
                        }
                        JSONArray productIds = data.optJSONArray("productIdSet");
                        if (productIds != null) {
                            configInfo.productIdSet.clear();
                            int i = 0;
                            while (i < productIds.length()) {
                                configInfo.productIdSet.add(productIds.optString(i));
                                i++;
                            }
                        }
                        JSONObject appsFlyer = data.optJSONObject("AppsFlyer");
                        if (appsFlyer != null) {
                            configInfo.appsFlyerDevKey = appsFlyer.optString("devKey");
                            if (configInfo.appsFlyerDevKey != null) {
                                // AppsFlyer calls are posted to the UI thread and run in order:
                                // init with the dev key, then start tracking, deep-link data and
                                // session reporting.
                                ConfigRequest.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppsFlyerLib.getInstance().init(configInfo.appsFlyerDevKey, null, ConfigRequest.this.activity.getApplicationContext());
                                        AppsFlyerLib.getInstance().startTracking(ConfigRequest.this.activity.getApplication());
                                        AppsFlyerLib.getInstance().sendDeepLinkData(ConfigRequest.this.activity);
                                        AppsFlyerLib.getInstance().reportTrackSession(ConfigRequest.this.activity);
                                    }
                                });
                            } else {
                                Logger.debug("GameBegin = ", "appsFlyerDevKey为空，没有传，找平台看下");
                            }
                        }
                        JSONObject tyrantDb = data.optJSONObject("tyrantdb");
                        if (tyrantDb != null) {
                            configInfo.tapDbAppId = tyrantDb.optString("appId");
                            configInfo.tapDbChannel = tyrantDb.optString("channel");
                            configInfo.tapDbDebug = tyrantDb.optBoolean("tapdbDebug");
                            // Both appId and channel must be non-null before the call below is
                            // posted to the UI thread; tapDbDebug is stored but not passed to it.
                            if (configInfo.tapDbAppId != null && configInfo.tapDbChannel != null) {
                                ConfigRequest.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        com.c.a.b.a(ConfigRequest.this.activity, configInfo.tapDbAppId, configInfo.tapDbChannel, null, false);
                                    }
                                });
                            } else {
                                Logger.debug("GameBegin = ", "tapDBAppId为空，没有传，找平台看下");
                            }
                        }
                        JSONObject google = data.optJSONObject("google");
                        if (google != null) {
                            configInfo.googleBase64 = google.optString("base64");
                            // Google in-app billing is initialised only for a non-empty base64
                            // value; an absent key yields "" and only a warning is logged.
                            if (configInfo.googleBase64.length() > 0) {
                                ConfigRequest.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        com.dorsator.sdk.iap.GoogleIapManager.getInstance().init(ConfigRequest.this.activity);
                                    }
                                });
                            } else {
                                Logger.warn("Config", "\u5e73\u53f0\u670d\u52a1\u7aefoogleBase64\u6ca1\u6709\u914d\u7f6e\u554a\uff0c\u53bb\u6376\u4e00\u4e0b");
                            }
                        }
                        configInfo.payCloseType = data.optInt("payCloseType");
                        JSONObject share = data.optJSONObject("share");
                        if (share != null) {
                            configInfo.shareLink = share.optString("link");
                        }
                        JSONObject fortumo = data.optJSONObject("fortumo");
                        if (fortumo != null) {
                            configInfo.fortumoServiceId = fortumo.optString("serviceId");
                            configInfo.fortumoInAppSecret = fortumo.optString("inAppSecret");
                        }
                        JSONObject upay = data.optJSONObject("upay");
                        if (upay != null) {
                            configInfo.upayAppKey = upay.optString("appKey");
                            configInfo.upaySecret = upay.optString("secret");
                            configInfo.upayChannelKey = upay.optString("channelKey");
                            configInfo.upayBuildDate = upay.optString("buildDate");
                        }
                        JSONObject bluepay = data.optJSONObject("bluepay");
                        if (bluepay != null) {
                            configInfo.bluepaySecret = bluepay.optString("secret");
                            configInfo.bluepayProductId = bluepay.optString("productId");
                        }
                        configInfo.bulletinUrl = data.optString("bulletinUrl");
                        String updateCustomerTime = data.optString("updateCustomerTime");
                        if (updateCustomerTime != null && updateCustomerTime.length() > 0) {
                            // A non-numeric value makes parseInt throw, which the catch below
                            // handles like a network failure: toast, then retry, with the fields
                            // copied so far left in place.
                            configInfo.updateCustomerTime = Integer.parseInt(updateCustomerTime);
                        }
                        // True only when isHideFloatBtn is exactly 1; for example 2 or a missing
                        // key gives false.
                        configInfo.hideFloatButton = data.optInt("isHideFloatBtn") != 1 ? false : hidden;
                        JSONObject menuView = data.optJSONObject("menuView");
                        if (menuView != null) {
                            configInfo.menuViewX = menuView.optInt("x");
                            configInfo.menuViewY = menuView.optInt("y");
                        }
                        // Set only after every field above has been copied, so an early return or
                        // exception leaves it false.
                        configInfo.loaded = true;
                        // A login requested before the config arrived is started now; the flag is
                        // cleared so each pending request starts one login.
                        if (GlobalState.getInstance().pendingLogin) {
                            ConfigRequest.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginManager.getInstance().start();
                                }
                            });
                            GlobalState.getInstance().pendingLogin = false;
                        }
                        // Once debug is true locally, the server's value is no longer read, so it
                        // cannot switch debug off.
                        if (!configInfo.debug) {
                            configInfo.debug = data.optBoolean("debug");
                            if (!configInfo.debug) {
                                // Test users get debug logging even when the server disables it
                                GBSDKUserModel user = AppUtil.loadUser(ConfigRequest.this.activity);
                                // Needs a saved user with a uid that appears in testUsers, which
                                // was refreshed above in this same response.
                                if (user != null && user.uid != null && configInfo.isTestUser(user.uid)) {
                                    Logger.configure(true, "GBSDK");
                                    GlobalState.getInstance().debug = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every exception in the fetch, parse or field copy lands here and leads to a
                    // toast plus one retry scheduled five seconds later.
                    e.printStackTrace();
                    ConfigRequest.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(ConfigRequest.this.activity, "Can't to connect to the server...");
                        }
                    });
                    ConfigRequest.this.retryLater();
                }
            }
        }).start();
    }

    public void start(Activity activity) {
        // Stored before fetchConfig starts its thread, since that thread dereferences the
        // activity.
        this.activity = activity;
        fetchConfig();
    }
}
