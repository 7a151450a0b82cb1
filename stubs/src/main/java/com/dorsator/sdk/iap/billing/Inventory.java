// Stand-in for the Google Play in-app billing helper's Inventory (the purchases a user owns),
// written from the SDK's callers (iap/GoogleIapManager): the paid purchase not consumed yet, if any.
package com.dorsator.sdk.iap.billing;

public class Inventory {
	private final Purchase owned;

	Inventory(Purchase owned) {
		this.owned = owned;
	}

	/** The owned purchase of this product, or null. */
	public Purchase getPurchase(String sku) {
		return owned != null && owned.getSku().equals(sku) ? owned : null;
	}
}
