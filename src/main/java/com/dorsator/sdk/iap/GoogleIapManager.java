/*
 * Runs Google Play in-app billing and reports each purchase to the server before and after it is
 * consumed. startPurchase stores the product, payload, WebView and callback script, then init
 * builds a fresh IabHelper; once setup succeeds, the inventory query reports owned products and
 * then launches the purchase flow. A purchase returns through onActivityResult into
 * purchaseFinishedListener and is reported as "-2". It is consumed when the server's reply names
 * its payload as topupId, then reported as "1", and that reply runs the callback script in the
 * WebView.
 */
package com.dorsator.sdk.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorsator.sdk.GBSDKConstant;
import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.iap.billing.IabHelper;
import com.dorsator.sdk.iap.billing.IabResult;
import com.dorsator.sdk.iap.billing.Inventory;
import com.dorsator.sdk.iap.billing.Purchase;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.a.receipt.ReceiptVerifier;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.log.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * Google支付
 */
public class GoogleIapManager {
	private static String TAG = "GBGoogleIAPManager";
	/**
	 * Null before init, after dispose, or when no public key is configured. The purchase and
	 * consume callbacks check it before use.
	 */
	public IabHelper helper;
	private boolean purchaseInProgress = false;

	private static GoogleIapManager instance = null;
	/**
	 * productId and payload come from startPurchase. They are read when the inventory query
	 * launches the flow and when a purchase returns.
	 */
	private String productId;
	private String payload;
	private Activity activity;
	private WebView webView;
	private String callbackScript;

	GoogleIapManager() {
	}

	/**
	 * 获取单例
	 * 
	 * @return
	 */
	public static synchronized GoogleIapManager getInstance() {
		if (null == instance) {
			instance = new GoogleIapManager();
		}

		return instance;
	}

	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			if (helper == null) {
				Logger.debug(TAG, "mHelper is null.");
				return;
			}

			if (result.isFailure()) {
				onBuyFinish();
				// On response 7, inventory is queried again so that owned purchases get reported
				// and consumed. productId is cleared first, so the query does not launch the
				// purchase again while the owned one is not consumed yet.
				if (result.getResponse() == 7) {
					purchaseInProgress = true;
					productId = null;
					try {
						helper.queryInventoryAsync(queryInventoryListener);
					} catch (IabHelper.IabException e) {
						e.printStackTrace();
					}
				}
				Logger.debug(TAG, "购买失败");
				Logger.debug(TAG, "购买失败 result.getResponse = " + result.getResponse());
				Logger.debug(TAG, "购买失败 result.toString = " + result.toString());
				return;
			}

			// A null purchase, or one whose developer payload differs from the payload given to
			// startPurchase, stops here without reporting or finishing.
			if (!verifyPurchase(purchase)) {
				Logger.debug(TAG,
						"Error purchasing. Authenticity verification failed.");
				return;
			}

			// A matching sku is reported as "-2" so the server can reply with a topupId that
			// triggers consumption. A mismatch is reported as "0" with no purchase data.
			if (purchase.getSku().equals(productId)) {
				Logger.debug(TAG, "Purchase successful.");
				reportResult("-2", purchase,
						result.getResponse() + ":" + result.getMessage());
			} else {
				Logger.debug(TAG, "Purchase sku is not equals.");
				reportResult("0", null, "Purchase sku is not equals.");
			}
		}
	};

	IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Logger.debug(TAG, "消耗回调 result message: " + result.getMessage());
			if (helper == null) {
				// With the helper disposed, the purchase is reported as "-1" instead of "1".
				reportResult("-1", purchase,
						result.getResponse() + ":" + "mHelper is null.");
				return;
			}

			if (result.isSuccess()) {
				reportResult("1", purchase,
						result.getResponse() + ":" + result.getMessage());

				// 删除本地保存的记录
				for (Purchase owned : ownedPurchases) {
					// Only the first owned purchase with the same payload, compared ignoring case,
					// is removed. The break also ends the loop before the changed list would be
					// iterated again.
					if (owned.getDeveloperPayload().equalsIgnoreCase(purchase.getDeveloperPayload())) {
						ownedPurchases.remove(owned);
						break;
					}
				}
			} else {
				Logger.debug(TAG, "Error while consuming: " + result);
			}
		}
	};

	/**
	 * 将购买结果提交服务器验证
	 * 
	 * @param status
	 *            : 0是商品不一致，-1是错误，1是消费成功，-2是需要消费
	 */
	private void reportResult(String status, final Purchase purchase,
			String message) {
		String data = "";
		String signature = "";
		// Keys are kept in String order, so the four below go in as message, purchaseData,
		// purchaseSign, status.
		TreeMap<String, String> paramsMap = new TreeMap<String, String>(
				new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}
				});
		// Without a purchase, purchaseData and purchaseSign are sent as empty strings.
		if (purchase != null) {
			data = purchase.getOriginalJson();
			signature = purchase.getSignature();
			// A purchase reported as "-2" is appended. A "-2" reply finds its purchases here by
			// developer payload.
			if (status.equals("-2")) {
				ownedPurchases.add(purchase);
			}
		}
		paramsMap.put("status", status);
		paramsMap.put("purchaseData", data);
		paramsMap.put("purchaseSign", signature);
		paramsMap.put("message", message);

		new ReceiptVerifier().verifyReceipt(paramsMap, new GBSDKListener() {
			@Override
			public void purchase(boolean success, String message, final String topupId,
					final String status) {
				super.purchase(success, message, topupId, status);

				// The status here is the one this call sent, handed back by ReceiptVerifier. The
				// work runs on the UI thread of the activity stored by init.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 这里只用处理-2和1
						if (null != status
								&& status.equalsIgnoreCase("-2")) {
							// 消耗已经支付成功的订单 防止重复付款
							for (Purchase owned : ownedPurchases) {
								Log.i(TAG,
										"getDeveloperPayload =" + owned.getDeveloperPayload());
								// Each owned purchase whose payload equals the server's topupId
								// starts a consume, so duplicate entries for one purchase each
								// start one.
								if (owned.getDeveloperPayload().equalsIgnoreCase(topupId)) {
									Log.i(TAG, "topupId = " + topupId);
									consumePurchase(owned,
											consumeFinishedListener);
								}
							}
						} else if (null != status
								&& status.equalsIgnoreCase("1")) {
							// A "1" reply, which follows a successful consume, runs the page
							// callback.
							onBuyFinish();
						}
					}
				});
			}
		});
	}

	/**
	 * Checks that the developer payload of a purchase matches the payload
	 * the purchase flow was started with.
	 */
	private boolean verifyPurchase(Purchase purchase) {
		if (purchase == null) {
			return false;
		}
		// A null on either side counts as empty, so a null payload matches a purchase without one,
		// while "abc" matches only "abc".
		String expected = payload == null ? "" : payload;
		String actual = purchase.getDeveloperPayload();
		return expected.equals(actual == null ? "" : actual);
	}

	/**
	 * 查询google支付
	 */
	private IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Success reports every owned configured product as "-2". Either way, if startPurchase set
		// a productId, launchPurchase then launches the purchase flow.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				// Handle failure here...
				Toast.makeText(activity, "error", Toast.LENGTH_LONG).show();
				Log.i(TAG, result.getMessage());
			} else {
				for (String thisProductId : GlobalState.getInstance().config.productIdSet) {
					Purchase purchase = inv.getPurchase(thisProductId);
					if (purchase != null) {
						Logger.debug(TAG, "需要处理的productId = "
								+ thisProductId);
						// 消耗用户已经充值的
						reportResult("-2", purchase,
								result.getResponse() + ":"
										+ result.getMessage());
					}
				}
			}

			if (productId != null) {
				launchPurchase(productId, payload);
			}
		}
	};

	private void consumePurchase(Purchase purchase,
			IabHelper.OnConsumeFinishedListener listener) {
		try {
			helper.consumeAsync(purchase, listener);
		} catch (IabHelper.IabException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Purchases reported as "-2" and waiting for consumption. Entries leave only after a
	 * successful consume.
	 */
	private ArrayList<Purchase> ownedPurchases = new ArrayList<Purchase>();

	private void onBuyFinish() {
		Logger.debug(TAG, "onBuyFinish =" + callbackScript);
		if (null == callbackScript || callbackScript.equals("")) {
			return;
		}
		// Runs the stored script in the WebView given to startPurchase.
		webView.loadUrl("javascript:" + callbackScript);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The same request code is passed to launchPurchaseFlow in launchPurchase.
		if (requestCode != GBSDKConstant.GOOGLE_IAP_REQUEST_CODE || helper == null) {
			return;
		}

		// Pass on the activity result to the helper for handling
		helper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 初始化Google支付
	 */
	public void init(Activity activity) {
		// Any earlier helper is disposed first, so each startPurchase sets billing up again.
		dispose();

		this.activity = activity;
		String base64EncodedPublicKey = GlobalState.getInstance().config.googleBase64;
		// With no key, the helper stays null, setup never runs, and no inventory query or purchase
		// launch follows.
		if (base64EncodedPublicKey == null) {
			Logger.debug(TAG, "Google Play的Base64为空");
			return;
		}

		Logger.debug(TAG, "Creating IAB helper.");
		helper = new IabHelper(this.activity, base64EncodedPublicKey);

		Logger.debug(TAG, "Starting setup.");
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				Logger.debug(TAG, "Setup finished.");
				Logger.debug(TAG, "Setup finished. result message = "
						+ result.getMessage());
				// A failed setup returns before the inventory query, so this call never launches
				// the purchase.
				if (!result.isSuccess()) {
					Log.i(TAG,
							"设备不支持（Goolge Play）billing支付功能,或者账号不在测试列表里面");
					return;
				}

				setupDone = true;
				// Have we been disposed of in the meantime? If so, quit.
				if (helper == null) {
					return;
				}

				Logger.info(TAG, "Setup successful. Querying inventory.");
				// Query inventory.
				try {
					// The inventory reply, not this method, launches the purchase.
					helper.queryInventoryAsync(queryInventoryListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 开始支付
	 */
	public void startPurchase(WebView webView, String productId,
			String payload, String callbackScript) {
		this.productId = productId;
		this.payload = payload;

		this.webView = webView;
		this.callbackScript = callbackScript;

		// The WebView's context must be an Activity, or this cast throws.
		init((Activity) webView.getContext());
	}

	/**
	 * Written by the setup callback and read by launchPurchase.
	 */
	private boolean setupDone;

	/**
	 * 发起支付；初始化未完成时输出原因
	 */
	public void launchPurchase(String productId, String payload) {
		// 删除购买遮罩层
		if (GlobalState.getInstance().config.showLoading) {
			LoadingDialog.dismissLoading();
		}

		Logger.debug(TAG, "Problem setting up In-app Billing: " + productId);
		// setupDone gates the launch. When it is false, only the reason is logged: a missing or
		// empty key, otherwise missing billing support or a non-test account.
		if (setupDone) {
			try {
				helper.launchPurchaseFlow(this.activity, productId, GBSDKConstant.GOOGLE_IAP_REQUEST_CODE,
						purchaseFinishedListener, payload);
			} catch (IabHelper.IabException e) {
				e.printStackTrace();
			}
		} else {
			String base64 = GlobalState.getInstance().config.googleBase64;
			if (null == base64 || "".equals(base64)) {
				Log.i(TAG, "没有base64的数值");
			} else {
				Log.i(TAG, "设备不支持（Goolge Play）billing支付功能,或者账号不在测试列表里面");
			}
		}
	}

	public void dispose() {
		if (helper != null) {
			try {
				helper.dispose();
			} catch (IabHelper.IabException e) {
				e.printStackTrace();
			}
		}
		// The helper is set to null even when dispose throws, so callbacks still pending see no
		// helper.
		helper = null;
	}
}
