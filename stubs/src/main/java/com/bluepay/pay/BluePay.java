// Stand-in for BluePay's payment entry (BluePay), written from the SDK's caller
// (ui/webview/jsjava/GBCharge). Every payment answers unpaid through IPayCallback.onFinished:
// SMS, wallet and bank payments with 603 (nobody confirmed them), a cash card with 500 (card not
// accepted). Only a test's call to payNextPayment() makes the next one paid (200).
package com.bluepay.pay;

import android.app.Activity;

public class BluePay {
	private static final int PAID = 200;
	private static final int DECLINED = 500;
	private static final int NOT_CONFIRMED = 603;

	private static BluePay instance;
	private static boolean payNext;

	public static synchronized BluePay getInstance() {
		if (instance == null) {
			instance = new BluePay();
		}
		return instance;
	}

	/** Test only: the next payment is paid. */
	public static synchronized void payNextPayment() {
		payNext = true;
	}

	private static synchronized boolean takePaid() {
		boolean paid = payNext;
		payNext = false;
		return paid;
	}

	/** Orientation of the cash card page; the stand-in shows no page. */
	public static void setLandscape(boolean isLandscape) {
	}

	public void payBySMS(Activity activity, String productName, String productId, String price,
			int currency, String orderId, boolean showUi, IPayCallback callback) {
		finish(callback, NOT_CONFIRMED);
	}

	public void payBySMSV2(Activity activity, String productName, String productId, String price,
			int currency, String orderId, String smsId, boolean showUi, IPayCallback callback) {
		finish(callback, NOT_CONFIRMED);
	}

	public void payByWallet(Activity activity, String channel, String productName, String productId,
			String price, String orderId, String serverId, String walletId, boolean showUi,
			IPayCallback callback) {
		finish(callback, NOT_CONFIRMED);
	}

	public void payByCashcard(Activity activity, String channel, String productName, String orderId,
			String serverId, String cardNumber, String cardPin, IPayCallback callback) {
		finish(callback, DECLINED);
	}

	public void payByBank(Activity activity, String productName, String productId, String price,
			String orderId, String serverId, boolean showUi, IPayCallback callback) {
		finish(callback, NOT_CONFIRMED);
	}

	private void finish(IPayCallback callback, int unpaidCode) {
		callback.onPrepared(); // the SDK's transaction id; nothing is charged to it
		callback.onFinished(new BlueMessage(takePaid() ? PAID : unpaidCode));
	}
}
