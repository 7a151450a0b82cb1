/*
 * A WebChromeClient that confirms JavaScript alerts without showing them. When given an interface
 * name, it also routes prompt() calls to a JsBridge and loads the bridge's url once during each
 * page load.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 使WebView能够拦截Js代码并进行响应
 */
public class JsWebChromeClient extends WebChromeClient {

	/**
	 * Reset at progress 10 or below and again at 100, so that the bridge url is loaded once per
	 * page load.
	 */
	private boolean urlLoaded;
	private JsBridge jsBridge;

	public JsWebChromeClient(String interfaceName, Class classObject) {

		if (interfaceName != null) {
			jsBridge = new JsBridge(interfaceName, classObject);
		}
	}

	/**
	 * Js的Alert被调用时
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// No dialog is shown; returning true tells the WebView the alert was handled.
		result.confirm();
		return true;
	}

	/**
	 * Js的Prompt方法被调用时
	 */
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		if (jsBridge == null) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		// The prompt text goes to the bridge, and the bridge's reply becomes prompt()'s return
		// value in the page.
		result.confirm(jsBridge.handle(view, message));
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (jsBridge != null) {
			// Example: 5 resets the flag, the first report above 10 (say 40) loads the bridge url,
			// and 70 does nothing. A jump from 5 straight to 100 still loads it once, because the
			// !urlLoaded branch is checked first.
			if (newProgress <= 10) {
				urlLoaded = false;
			} else if (!urlLoaded) {
				view.loadUrl(jsBridge.getUrl());
				urlLoaded = true;
			} else if (newProgress >= 100) {
				urlLoaded = false;
			}
		}
		super.onProgressChanged(view, newProgress);
	}
}
