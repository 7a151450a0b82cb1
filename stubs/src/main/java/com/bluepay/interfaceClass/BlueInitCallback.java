// Stand-in for BluePay's initialisation callback, written from the SDK's caller
// (ui/webview/jsjava/GBCharge): resultCode "200" means BluePay is ready to pay.
package com.bluepay.interfaceClass;

public interface BlueInitCallback {
	void initComplete(String resultCode, String message);
}
