package com.dorsator.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A BluePay payment asked for by the charge page (GBCharge.buyWithBluePay). Missing keys, or json
 * that does not parse, leave the fields empty, so no payment type matches.
 */
public class PayRequest {
	public String type = "";
	public String productName = "";
	public String productId = "";
	public String price = "";
	public String orderId = "";
	public String channel = "";
	public String serverId = "";
	public String walletId = "";
	public String cardNumber = "";
	public String cardPin = "";

	public PayRequest(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			type = obj.optString("type");
			productName = obj.optString("productName");
			productId = obj.optString("productId");
			price = obj.optString("price");
			orderId = obj.optString("orderId");
			channel = obj.optString("channel");
			serverId = obj.optString("serverId");
			walletId = obj.optString("walletId");
			cardNumber = obj.optString("cardNumber");
			cardPin = obj.optString("cardPin");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
