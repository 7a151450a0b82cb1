/*
 * Static methods for logout and image upload, taking the calling WebView. uploadImage parks the
 * WebView, info and callback and requests permission code 2. Once it is granted, localImageUpload
 * stores the callback, builds signed parameters and opens the gallery picker under REQUEST_IMAGE.
 * WebViewManager.onActivityResult then uploads the picked file and hands the result to
 * uploadCallback. While uploadCallback is set, further upload requests do nothing.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.util.permission.PermissionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView里JavaScript代码与Java代码交互的类
 */
public class GBFloat {

  public static final String UPLOAD_IMAGE_INFO = "info";
  /**
   * Shared with WebViewManager, which clears it after delivering a result or when a pick is
   * cancelled.
   */
  public static JsCallback uploadCallback;
  /**
   * Read by WebViewManager.uploadFile as the form parameters of the upload.
   */
  public static Map<String, String> uploadParamMap;
  private static WebView mWebView;
  private static JsCallback mJSCallback;
  private static String mInfo;
  private static PermissionUtil.PermissionCallback mPermissionGrant = new PermissionUtil.PermissionCallback() {

    @Override
    public void onPermissionGranted(int requestCode) {
      switch (requestCode) {
        case 2:
          Log.i("FortumoActivity", "CODE_WRITE_EXTERNAL_STORAGE grant");
          localImageUpload(mWebView, mInfo, mJSCallback);
          break;
      }
    }
  };

  /**
   * Closes the browser page and both login views first, then logs out the same way
   * GBCharge.afterLogout does.
   */
  public static void afterLogout(WebView webView) {

    WebViewManager.getInstance().close();
    LoginManager.getInstance().dismissPopup();
    LoginManager.getInstance().hideLoginView();

    if (LoginManager.getInstance().defaultLogoutListener != null) {
      LoginManager.getInstance().logoutUser((Activity) webView.getContext(), new GBSDKListener() {
        @Override
        public void logout(boolean result) {
          super.logout(result);
          LoginManager.getInstance().defaultLogoutListener.logout(true);
          GlobalState.getInstance().loggedIn = false;
        }
      });
    }
  }

  /**
   * WebView里上传图片
   */
  public static void uploadImage(WebView webView, String info, JsCallback callback) {
    mWebView = webView;
    mInfo = info;
    mJSCallback = callback;
    PermissionUtil.requestPermission((Activity) mWebView.getContext(),
        2, mPermissionGrant);
  }

  private static void localImageUpload(WebView webView, String info, JsCallback callback) {
    // A non-null callback means an upload is still in flight, so this request is dropped.
    if (uploadCallback == null) {
      uploadCallback = callback;

      Map<String, String> paramMap = new HashMap<String, String>();
      paramMap.put(UPLOAD_IMAGE_INFO, info);
      uploadParamMap = HttpUtil.buildParams(paramMap);
      // The signature is computed before it is put into the map, so it covers only the other
      // parameters.
      String signature = HttpUtil.sign(uploadParamMap);
      uploadParamMap.put("signature", signature);

      File file = new File(Environment.
          getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TestApp");
      if (!file.exists()) {
        file.mkdirs();
      }
      // The name comes from the current time in milliseconds, giving IMG_<millis>.png under
      // Pictures/TestApp. handleIntentData falls back to this uri when the result carries no
      // Intent.
      UploadConstants.imageUri = Uri.fromFile(new File(file + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".png"));
      Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      captureIntent.putExtra("capture", true);
      captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, UploadConstants.imageUri);

      // The picker asks for openable image content; its result returns under REQUEST_IMAGE to
      // WebViewManager.onActivityResult.
      Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
      galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
      galleryIntent.putExtra("file", true);
      galleryIntent.setType("image/*");

      ((Activity) webView.getContext()).startActivityForResult(galleryIntent, UploadConstants.REQUEST_IMAGE);
    }
  }
}
