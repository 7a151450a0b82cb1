/*
 * Signs the verification parameters, posts them to the Google Wallet receipt endpoint through the
 * retrying helper, and turns the JSON reply into a purchase callback. The status sent in the
 * parameters is read before the request and handed back with the reply, so the caller knows which
 * step was answered.
 */
package com.dorsator.sdk.a.receipt;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.util.log.Logger;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptVerifier {
	private static String TAG = "GBHttpReceiptRequest";

	/**
	 * 验证订单
	 */
	public void verifyReceipt(TreeMap<String, String> params,
			final GBSDKListener listener) {
		String paramStr = HttpUtil.signedQuery(params);
		Logger.debug(TAG, "paramStr = " + paramStr);

		String url = ApiPaths.buildUrl(GlobalState.getInstance().testMode,
				ApiPaths.googleWalletReceipt);
		Logger.debug(TAG, "url = " + url);

		final String status = params.get("status");

		HttpUtil.postWithRetry(url, paramStr, 0L, 5000L,
				new HttpUtil.ResponseListener() {

					@Override
					public void onResponse(String receipt) {
						Logger.debug(TAG, "receipt = " + receipt);

						try {
							JSONObject obj = new JSONObject(receipt);
							// getBoolean throws when "status" is missing or cannot be read as a
							// boolean. The catch below then only prints the trace, and the
							// listener is not called for this reply.
							boolean success = obj.getBoolean("status");

							JSONObject data = obj.optJSONObject("data");
							String message = "";
							String topupId = "";
							if (data != null) {
								message = data.optString("message");
								topupId = data.optString("topupId");
							}

							if (listener != null) {
								listener.purchase(success, message, topupId,
										status);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

}
