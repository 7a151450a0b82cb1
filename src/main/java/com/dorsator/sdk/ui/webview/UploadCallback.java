package com.dorsator.sdk.ui.webview;

/**
 * Told the result of an UploadTask: the HTTP status (or −1/−2) and the server's reply.
 */
public interface UploadCallback {
    String onUploadResult(String status, String response);
}
