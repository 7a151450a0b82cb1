package com.dorsator.sdk.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

import com.c.advertisingid.AdvertisingIdClient;
import com.common.storage.SdcardStorage;
import com.dorsator.sdk.GBSDKConstant;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.util.AppUtil;

import java.util.HashMap;
import java.util.UUID;

/**
 * State shared by the whole SDK.
 */
public class GlobalState {
    private static GlobalState instance;

    public static synchronized GlobalState getInstance() {
        if (instance == null) {
            instance = new GlobalState();
        }
        return instance;
    }

    private Activity activity;

    public GBSDKUserModel user;
    public boolean loggedIn;
    public boolean debug;
    public boolean logEnabled;
    // picks the edit host in ApiPaths.buildUrl
    public boolean testMode;
    public String language;
    public String market = GBSDKConstant.MARKET_DEFAULT;
    public String gameId;
    public String channel;
    // nothing sets it: signatures are the hash of the values alone
    public String appKey = "";
    public String packageName;
    public String gameVersion;
    public String deviceId;
    public volatile String advertisingId;
    public String androidId;
    public boolean pendingLogin;
    public boolean loginClosable;
    public boolean bindMode;
    public boolean exitConfirm = true;
    public boolean permissionRequested;
    public String[] permissions;
    public String serverId;
    public String lastTms;
    public boolean hasNewTms;
    public ConfigInfo config = new ConfigInfo();
    public FloatConfig floatConfig = new FloatConfig();

    public void init(Activity activity) {
        this.activity = activity;
        packageName = activity.getPackageName();
        try {
            gameVersion = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The device id outlives a reinstall on the sdcard (when mounted) and is kept in the
        // preferences as well; the first found wins, a new one is made when neither has it.
        SdcardStorage storage = new SdcardStorage("device", activity);
        String sdcardId = storage.readValue("deviceId");
        deviceId = AppUtil.getValue(activity, "deviceId");
        if (deviceId == null) {
            deviceId = sdcardId != null ? sdcardId : UUID.randomUUID().toString();
            AppUtil.saveValue(activity, "deviceId", deviceId);
        }
        if (sdcardId == null) {
            storage.writeValue("deviceId", deviceId);
        }

        final Context appContext = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.AdInfo info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                if (info != null) {
                    advertisingId = info.getAdvertisingId();
                }
            }
        }).start();
    }

    public void setMarket(String market) {
        this.market = market;
    }

    /**
     * Signed portal page for "user" (user centre) or "feedback", for the current user.
     */
    public String getUrl(String key) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (user != null) {
            params.put("uid", user.uid);
            params.put("token", user.token);
        }
        // ApiPaths has no user-centre or feedback page: the closest page paths stand in.
        String path = "feedback".equals(key) ? ApiPaths.prepare : ApiPaths.signInPage;
        return HttpUtil.appendQuery(ApiPaths.buildUrl(testMode, path), HttpUtil.signedQuery(params));
    }

    public boolean isLandscape() {
        return activity != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
