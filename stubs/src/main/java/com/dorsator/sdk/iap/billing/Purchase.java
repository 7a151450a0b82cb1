// Stand-in for the Google Play in-app billing helper's Purchase (a paid order), written from the
// SDK's callers (iap/GoogleIapManager). Only IabHelper makes one, when a test armed a paid purchase.
package com.dorsator.sdk.iap.billing;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final String originalJson;
	private final String signature;

	Purchase(String packageName, String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload == null ? "" : developerPayload;
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", "GPA." + UUID.randomUUID());
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseToken", UUID.randomUUID().toString());
			json.put("developerPayload", this.developerPayload);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		originalJson = json.toString();
		// No Google key here: the signature is the json's SHA-256 digest in Base64.
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
			signature = Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
