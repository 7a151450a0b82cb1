// Stand-in for the Google Play in-app billing helper (IabHelper), written from the SDK's callers
// (iap/GoogleIapManager). Setup succeeds. launchPurchaseFlow starts an
// Activity for result, so whoever plays Google Play answers; handleActivityResult then reports the
// purchase unpaid, unless a test called payNextPurchase(): only that makes the next one paid. A paid
// purchase stays owned until it is consumed: the inventory lists it, and buying its sku again
// answers 7 (already owned).
package com.dorsator.sdk.iap.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	public static final String ACTION_PURCHASE = "com.dorsator.sdk.iap.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

	private static boolean payNext;
	private static Purchase owned;

	private final String packageName;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;
	private int purchaseRequestCode;
	private String purchaseSku;
	private String purchasePayload;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabException extends Exception {
		public IabException(String message) {
			super(message);
		}
	}

	/** Test only: the next purchase flow that gets an answer is paid. */
	public static synchronized void payNextPurchase() {
		payNext = true;
	}

	private static synchronized boolean takePaid() {
		boolean paid = payNext;
		payNext = false;
		return paid;
	}

	public IabHelper(Context context, String base64PublicKey) {
		packageName = context.getPackageName();
	}

	/** Answers on the main thread later, as the billing service would; not after dispose. */
	private void post(Runnable r) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					r.run();
				}
			}
		});
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabException {
		checkNotDisposed();
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(owned));
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) throws IabException {
		checkNotDisposed();
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchasePayload = developerPayload;
		purchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra(EXTRA_SKU, sku);
		intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Ends the running purchase flow; the returned Intent cannot make it paid. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (takePaid()) {
			owned = new Purchase(packageName, purchaseSku, purchasePayload);
			listener.onPurchaseFinished(new IabResult(0, "Success"), owned);
		} else if (owned != null && owned.getSku().equals(purchaseSku)) {
			listener.onPurchaseFinished(new IabResult(7, "Item Already Owned"), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new IabResult(1, "User canceled."), null);
		} else {
			listener.onPurchaseFinished(new IabResult(6, "Purchase not paid."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabException {
		checkNotDisposed();
		post(new Runnable() {
			@Override
			public void run() {
				if (purchase == owned) {
					owned = null;
				}
				listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	public void dispose() throws IabException {
		disposed = true;
		purchaseListener = null;
	}

	private void checkNotDisposed() throws IabException {
		if (disposed) {
			throw new IabException("IabHelper was disposed of.");
		}
	}
}
