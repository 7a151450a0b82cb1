// Stand-in for BluePay's payment callback, written from the SDK's caller
// (ui/webview/jsjava/GBCharge): onPrepared gives the transaction id, onFinished the outcome.
package com.bluepay.pay;

public interface IPayCallback {
	String onPrepared();

	void onFinished(BlueMessage message);
}
