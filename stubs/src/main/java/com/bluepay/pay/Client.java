// Stand-in for BluePay's Client (initialisation), written from the SDK's caller
// (ui/webview/jsjava/GBCharge). Initialisation always succeeds.
package com.bluepay.pay;

import android.app.Activity;

import com.bluepay.interfaceClass.BlueInitCallback;

public class Client {
	public static void init(Activity activity, BlueInitCallback callback) {
		callback.initComplete("200", "Init success");
	}
}
