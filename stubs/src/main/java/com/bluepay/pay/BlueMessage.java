// Stand-in for BluePay's payment outcome, written from the SDK's caller
// (ui/webview/jsjava/GBCharge), which reads 200 as paid and 603 as cancelled by the user.
package com.bluepay.pay;

public class BlueMessage {
	private final int code;

	BlueMessage(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
