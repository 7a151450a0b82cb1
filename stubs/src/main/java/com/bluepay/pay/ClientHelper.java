// Stand-in for BluePay's ClientHelper, written from the SDK's caller
// (ui/webview/jsjava/GBCharge), which asks it for a new transaction id.
package com.bluepay.pay;

import java.util.UUID;

public class ClientHelper {
	public static String generateTid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
