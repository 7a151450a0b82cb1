/*
 * Opens the web recharge page for one charge at a time and reports the result to the caller's
 * listener once. pay stores the activity and listener and calls startCharge, which builds signed
 * parameters and opens the WebView. The charge then ends through onPayResult, or through
 * cancelCharge when the WebView listener's message callback fires. chargeInProgress is set only
 * after the page opens and is cleared by either ending.
 */
package com.dorsator.sdk.iap;

import android.app.Activity;
import android.util.Log;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.tracker.ChargeTracker;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.ui.webview.jsjava.GBCharge;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class ChargeManager {
	private static ChargeManager instance = null;
	private static String TAG = "GBIAPManager";
	private boolean chargeInProgress;
	private Activity activity;
	private GBSDKListener listener;

	/**
	 * 获取单例
	 * 
	 * @return
	 */
	public static synchronized ChargeManager getInstance() {
		if (null == instance) {
			instance = new ChargeManager();
		}

		return instance;
	}

	/**
	 * 打开WebView充值
	 */
	private void startCharge(final String productId, String callback,
			Map<String, String> callbackParams) {
		// A second pay while a charge is open returns here, so no second page opens.
		if (chargeInProgress) {
			// 当前在充值
			return;
		}

		if (GlobalState.getInstance().config.showLoading) {
			LoadingDialog.showLoading(activity);
		}

		// Caller parameters go in first, so the uid, serverId, productId, quantity and callback
		// put below replace any caller values under those keys.
		Map<String, String> params = new HashMap<String, String>();
		if (null != callbackParams) {
			params.putAll(callbackParams);
		}
		if (GlobalState.getInstance().user == null) {
			Logger.debug("GBSDK", "用户信息为空了");
			return;
		}

		params.put("uid", GlobalState.getInstance().user.uid);
		if (null == GlobalState.getInstance().serverId) {
			Log.e(
					"GBSDK",
					"serverId is null,区服id为空，请先调用\"GBSDK.getInstance().serverInfo(playMap);\"具体请查看文档和demo");
			if (GlobalState.getInstance().debug
					|| GlobalState.getInstance().testMode) {
				ToastUtil
						.show(activity,
								"serverId is null,区服id为空，请先调用\"GBSDK.getInstance().serverInfo(playMap);\"具体请查看文档和demo");
			}
			return;
		}
		params.put("serverId", GlobalState.getInstance().serverId);
		params.put("productId", productId);
		params.put("quantity", "1");
		params.put("callback", callback);

		String query = HttpUtil.signedQuery(params);
		String url = HttpUtil.appendQuery(
				ApiPaths.buildUrl(GlobalState.getInstance().testMode,
						ApiPaths.payHtml), query);
		// Any message callback from the page, whatever its success flag, is treated as a cancel.
		WebViewManager.getInstance().showWebViewWithCallback(activity, url,
				"GBSDK", GBCharge.class, new GBSDKListener() {
					@Override
					public void message(boolean success) {
						super.message(success);

						cancelCharge();
					}
				});
		ChargeTracker.getInstance().onChargeStart(productId);
		chargeInProgress = true;
	}

	/**
	 * 取消充值
	 */
	private void cancelCharge() {
		if (listener != null) {
			listener.purchase(false, "User Cancel");
			// Clearing the listener means a later onPayResult for the same charge reports nothing.
			listener = null;
		}

		chargeInProgress = false;
	}

	public void pay(Activity activity, final String productId, String callback,
			Map<String, String> params, GBSDKListener listener) {
		this.activity = activity;
		this.listener = listener;

		startCharge(productId, callback, params);
	}

	public void onPayResult(boolean success, String message) {
		if (listener != null) {
			listener.purchase(success, message);
			// The listener is cleared after one report, as cancelCharge does, so each listener
			// hears at most one result.
			listener = null;
		}

		chargeInProgress = false;
	}
}
