/*
 * Holds a page function's id and the bridge name, plus only a weak reference to the WebView.
 * invoke turns its arguments into a call to that page's __cb and hands the loadUrl to
 * UiThreadPoster.run.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * A JS function a page passed to a bridge method; invoke calls it back in that page.
 */
public class JsCallback {
    /**
     * Weak, so a stored callback does not keep its WebView alive; once that view is collected,
     * invoke throws.
     */
    private WeakReference<WebView> webViewRef;
    private String name;
    private int id;

    public JsCallback(WebView view, String name, int id) {
        this.webViewRef = new WeakReference<WebView>(view);
        this.name = name;
        this.id = id;
    }

    public void invoke(Object... args) throws JsCallbackException {
        final WebView view = webViewRef.get();
        if (view == null) {
            throw new JsCallbackException("the WebView of the JsCallback is gone");
        }
        // E.g. id 3 with args (1, "a") gives a URL ending in __cb(3,[1,"a"]).
        final String url = "javascript:window[" + JSONObject.quote(name) + "].__cb(" + id + ","
                + new JSONArray(Arrays.asList(args)) + ")";
        UiThreadPoster.run(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(url);
            }
        });
    }

    public static class JsCallbackException extends Exception {
        public JsCallbackException(String message) {
            super(message);
        }
    }
}
