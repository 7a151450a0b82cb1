/*
 * Keeps a list of cookie header values and copies them into the platform CookieManager for a
 * WebView url. saveCookies takes the Set-Cookie values from an HTTP response and persists them
 * through AppUtil. syncCookies reloads them from storage when the in-memory list is null or empty,
 * clears the WebView's cookies, then sets each saved value on the url.
 */
package com.dorsator.sdk.ui.webview.cookie;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.log.Logger;

import java.net.URLConnection;
import java.util.List;

public class WebCookieManager {

    private static WebCookieManager instance;
    /**
     * A null or empty list makes the next syncCookies call reload from storage.
     */
    public List<String> cookies;

    WebCookieManager() {
    }

    public static WebCookieManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new WebCookieManager();
                }
            }
        }
        return instance;
    }

    /**
     * 配合CookieSyncManager,CookieManager使用来为WebView的Url同步Cookies
     *
     * @param context 上下文，调用CookieSyncManager需要传入Context
     * @param url     WebView的Url
     */
    public void syncCookies(Context context, String url) {
        if (url == null) {
            Log.i("GBCookieManager", "url不能为空");
        } else {
            if (cookies == null || cookies.size() == 0) {
                cookies = AppUtil.loadCookies(context);
            }
            CookieSyncManager.createInstance(context).sync();
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Existing WebView cookies are removed before the saved ones are set for this url.
            cm.removeSessionCookie();
            cm.removeAllCookie();
            if (cookies != null) {
                for (String cookie : cookies) {
                    cm.setCookie(url, cookie);
                    Logger.warn("GBCookieManager", "cookie = " + cookie);
                }
            }
            CookieSyncManager.getInstance().sync();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
    public void saveCookies(Context context, URLConnection connection) {
        // get returns null when the map has no "set-cookie" key. That null is stored here and
        // passed to AppUtil.saveCookies, and the next sync then tries to reload from storage.
        cookies = connection.getHeaderFields().get("set-cookie");
        AppUtil.saveCookies(context, cookies);
    }
}
