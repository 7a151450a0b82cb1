package com.dorsator.sdk.ui.webview.jsjava;

import android.net.Uri;

/**
 * Request code of the image chooser opened by a page, and where a camera shot would be written.
 */
public class UploadConstants {
    public static final int REQUEST_IMAGE = 1111;
    public static Uri imageUri;
}
