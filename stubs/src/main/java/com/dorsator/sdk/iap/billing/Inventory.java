// Stand-in for the Google Play in-app billing helper's Inventory (the purchases a user owns),
// written from the SDK's callers (iap/GoogleIapManager). The stand-in sells nothing that stays
// owned: a paid purchase is handed to the purchase listener and consumed from there.
package com.dorsator.sdk.iap.billing;

public class Inventory {
	Inventory() {
	}

	/** The owned purchase of this product, or null: nothing is owned. */
	public Purchase getPurchase(String sku) {
		return null;
	}
}
