/*
 * Keeps the SDK's saved values in one private preferences file: plain strings by key, the
 * signed-in user's five fields, menu-item and notice markers, the last customer-service tms and a
 * cookie set. Each write goes through an editor and apply(), so the value is visible in memory at
 * once and reaches disk later. Menu markers are stored under "menu_" plus the item key, so they
 * sit apart from the fixed keys such as "notice" and "lastTms". openPage only hands the url to the
 * web view manager.
 */
package com.dorsator.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.ui.webview.WebViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values the SDK keeps across runs, in one SharedPreferences file.
 */
public class AppUtil {
    private static final String PREFS = "gbsdk";
    /**
     * The order must match the values array in saveUser and the indices in loadUser; index 0, the
     * uid, decides whether a user counts as saved.
     */
    private static final String[] USER_KEYS = {"user_uid", "user_token", "user_userName", "user_logintype", "user_psd"};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // null when nothing is saved under key
    public static String getValue(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void saveValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    // saves map's values under the given keys
    public static void saveValues(Context context, Map<String, String> map, String... keys) {
        // One editor for all keys, so a single apply writes them together; a key absent from map
        // is put as null, which removes it from the file.
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys) {
            editor.putString(key, map.get(key));
        }
        editor.apply();
    }

    // the values saved under keys, "" for a missing one
    public static HashMap<String, String> loadValues(Context context, String... keys) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String key : keys) {
            // A missing key becomes "" here, unlike getValue's null, so a caller cannot tell a
            // missing key from a saved empty value.
            map.put(key, prefs(context).getString(key, ""));
        }
        return map;
    }

    public static void saveUser(Context context, GBSDKUserModel user) {
        // A null field is put as null, which removes its key; a user saved with a null uid
        // therefore makes loadUser return null.
        String[] values = {user.uid, user.token, user.userName, user.logintype, user.psd};
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int i = 0; i < USER_KEYS.length; i++) {
            editor.putString(USER_KEYS[i], values[i]);
        }
        editor.apply();
    }

    // null when no user is saved
    public static GBSDKUserModel loadUser(Context context) {
        SharedPreferences p = prefs(context);
        // Only the uid is checked: a saved uid with no token still loads, with a null token.
        if (p.getString(USER_KEYS[0], null) == null) {
            return null;
        }
        GBSDKUserModel user = new GBSDKUserModel();
        user.uid = p.getString(USER_KEYS[0], null);
        user.token = p.getString(USER_KEYS[1], null);
        user.userName = p.getString(USER_KEYS[2], null);
        user.logintype = p.getString(USER_KEYS[3], null);
        user.psd = p.getString(USER_KEYS[4], null);
        return user;
    }

    public static void clearUser(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    // an item is new until it is marked seen with the same time
    public static boolean isNewMenuItem(Context context, String key, String time) {
        String seen = getValue(context, "menu_" + key);
        // A null time is always new. Example: marked seen with "t1" and then asked with "t2", the
        // item counts as new again, so any changed time re-flags it.
        return seen == null || !seen.equals(time);
    }

    public static void markMenuItemSeen(Context context, String key, String time) {
        saveValue(context, "menu_" + key, time);
    }

    // the customer-service tms last seen, "" when none
    public static String getLastTms(Context context) {
        return prefs(context).getString("lastTms", "");
    }

    public static void saveLastTms(Context context, String tms) {
        saveValue(context, "lastTms", tms);
    }

    // a notice url is shown once
    public static boolean shouldShowNotice(Context context, String url) {
        // An empty url is never shown; the same url is shown again only after a different one has
        // been marked.
        return url.length() > 0 && !url.equals(getValue(context, "notice"));
    }

    public static void markNoticeShown(Context context, String url) {
        saveValue(context, "notice", url);
    }

    // a reply without cookies keeps the saved ones
    public static void saveCookies(Context context, List<String> cookies) {
        // A null list keeps the old set, while an empty list replaces it with an empty set;
        // duplicates collapse and order is lost, since a set is stored.
        if (cookies != null) {
            prefs(context).edit().putStringSet("cookies", new HashSet<String>(cookies)).apply();
        }
    }

    public static List<String> loadCookies(Context context) {
        // Returns a new list, empty when nothing is saved; its order follows the set, not the
        // order of the saved list.
        Set<String> cookies = prefs(context).getStringSet("cookies", new HashSet<String>());
        return new ArrayList<String>(cookies);
    }

    // opens url in the SDK's web view over the game
    public static void openPage(Activity activity, String url) {
        WebViewManager.getInstance().showWebView(activity, url);
    }
}
