/*
 * Static entry points that take the calling WebView as their first argument, for payments, logout
 * and closing the browser page. Charge outcomes go to ChargeTracker and ChargeManager. For
 * BluePay, callBluePay on Android M and later first requests phone permissions and parks the
 * WebView, JSON and callback in static fields. When permissionGrant reports request code 102 as
 * granted, callBluePayGrant initializes the client, and on result "200" buyWithBluePay starts the
 * method named in the JSON and reports back to the same callback on the UI thread.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.bluepay.interfaceClass.BlueInitCallback;
import com.bluepay.pay.BlueMessage;
import com.bluepay.pay.BluePay;
import com.bluepay.pay.Client;
import com.bluepay.pay.ClientHelper;
import com.bluepay.pay.IPayCallback;
import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.iap.ChargeManager;
import com.dorsator.sdk.iap.GoogleIapManager;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.model.PayRequest;
import com.dorsator.sdk.tracker.ChargeTracker;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.util.log.Logger;
import com.dorsator.sdk.util.permission.PermissionUtil;

/**
 * WebView里的Java代码实现交互的java实现类
 */
public class GBCharge {

  private static String TAG = "GBCharge";
  /**
   * Both pruchaseResult and setTopupResult write this field.
   */
  private static String topupResult;

  /**
   * The static fields from here to isRequestBluePay hold what callBluePay parks for the permission
   * path. isRequestBluePay marks a request as pending until permissionGrant runs.
   */
  private static WebView mWebView;
  private static JsCallback mJsCallback;
  private static String mJson;
  private static boolean isRequestBluePay = false;
  /**
   * Continues only for request code 102, and only while all parked values are set and a request is
   * pending.
   */
  private static PermissionUtil.PermissionCallback mPermissionGrant = new PermissionUtil.PermissionCallback() {

    @Override
    public void onPermissionGranted(int requestCode) {
      switch (requestCode) {
        case 102:
          Log.i("pay permssion", "sms phone state grant");
          if (mWebView != null && mJson != null && mJsCallback != null && isRequestBluePay) {
            callBluePayGrant(mWebView, mJson, mJsCallback);
          }
          break;
        default:
          break;
      }
    }
  };

  public static void setHidePayPage(WebView webView, boolean hide) {
  }

  /**
   * Does the same as setTopupResult.
   */
  public static void pruchaseResult(WebView webView, String result) {
    topupResult = result;
    Logger.debug(TAG, "setTopupResult = " + result);
  }

  public static void setTopupResult(WebView webView, String result) {
    topupResult = result;
    Logger.debug(TAG, "setTopupResult = " + result);
  }

  public static void closeWindow(WebView webView) {
    Logger.debug(TAG, "关闭WebView窗口");
    WebViewManager.getInstance().close();
  }

  public static void wxPay(WebView webView, String jsonString, String callback) {
    Logger.debug(TAG, "jsonString = " + jsonString);
    Logger.debug(TAG, "callback = " + callback);
  }

  public static void onChargeRequest(WebView webView, String orderId, String productId, String price, String currency, String channel, String extra) {
    ChargeTracker.getInstance().reportRequest(orderId, productId, price, currency, channel, extra);
  }

  public static void onChargeSuccess(WebView webView, String extra) {
    ChargeTracker.getInstance().reportSuccess(extra);

    // The tracker is told first, then ChargeManager gets a successful result.
    ChargeManager.getInstance().onPayResult(true, "purchase success");
  }

  public static void onChargeFailed(WebView webView, String code, String message) {
    ChargeTracker.getInstance().reportFailure(code, message);

    // The page's message becomes the failure text for ChargeManager.
    ChargeManager.getInstance().onPayResult(false, message);
  }

  public static void tokenExpire(WebView webView) {

  }

  /**
   * Logout only runs when a defaultLogoutListener is registered. On completion that listener
   * always receives true, and loggedIn is cleared.
   */
  public static void afterLogout(WebView webView) {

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

  public static void webBinding(WebView webView) {
    // Initialization is started with a null listener.
    LoginManager.getInstance().init((Activity) webView.getContext(), null);
  }

  public static void buyWithBluePay(final WebView webView, String json, final JsCallback callback) {
    Logger.debug("json = ", json);

    // PayRequest parses the JSON; its type chooses the payment call below, and its other fields
    // feed that call.
    PayRequest request = new PayRequest(json);
    BluePay client = BluePay.getInstance();
    IPayCallback ipc = new IPayCallback() {

      @Override
      public String onPrepared() {
        // Each purchase gets a new transaction id from ClientHelper.
        return ClientHelper.generateTid();
      }

      @Override
      public void onFinished(final BlueMessage message) {

        // Maps the result code to text: 200 gives "Success", 201 gives the remaining-steps
        // message, 603 gives "User cancel", and any other code, say 500, gives "Fail". The page
        // receives the raw code plus this text after 50 ms on the UI thread.
        final String msg;
        if (message.getCode() == 200) {
          msg = "Success";
        } else if (message.getCode() == 201) {
          msg = "Request success, but need to complete the remaining steps.";
        } else if (message.getCode() == 603) {
          msg = "User cancel";
        } else {
          msg = "Fail";
        }
        UiThreadPoster.postDelayed(50L, new Runnable() {
          @Override
          public void run() {
            try {
              callback.invoke(message.getCode(), msg);
            } catch (JsCallback.JsCallbackException e) {
              e.printStackTrace();
            }
          }
        });
      }
    };
    // A type not listed here starts no payment, so the callback is never invoked for it.
    switch (request.type) {
      case "payBySMS":
        client.payBySMS((Activity) webView.getContext(), request.productName, request.productId, request.price, 0, request.orderId, true, ipc);
        break;
      case "payBySMSV2":
        client.payBySMSV2((Activity) webView.getContext(), request.productName, request.productId, request.price, 0, request.orderId, "", true, ipc);
        break;
      case "payByWallet":
        client.payByWallet((Activity) webView.getContext(), request.channel, request.productName, request.productId, request.price, request.orderId, request.serverId, request.walletId, true, ipc);
        break;
      case "payByCashcard":
        // Cashcard payment alone sets BluePay's orientation from the game's current landscape
        // state before it starts.
        BluePay.setLandscape(GlobalState.getInstance().isLandscape());
        client.payByCashcard((Activity) webView.getContext(), request.channel, request.productName, request.orderId, request.serverId, request.cardNumber, request.cardPin, ipc);
        break;
      case "payByBank":
        client.payByBank((Activity) webView.getContext(), request.productName, request.productId, request.price, request.orderId, request.serverId, true, ipc);
        break;
    }

  }

  public static void callBluePay(final WebView webView, final String json, final JsCallback callback) {
    // Below Android M, permissions are granted at install time, so the purchase goes straight to
    // initialization.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      callBluePayGrant(webView, json, callback);
    } else {
      mWebView = webView;
      mJson = json;
      mJsCallback = callback;
      isRequestBluePay = true;
      PermissionUtil.requestPhonePermissions((Activity) mWebView.getContext(),
          mPermissionGrant,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
    }
  }

  /**
   * This is meant to receive the activity's permission results. It forwards them only while a
   * BluePay request is pending, and always clears the flag afterwards, so a later result without a
   * new callBluePay is ignored.
   */
  public static void permissionGrant(Context context, int requestCode, String permissions[], int[] grantResults) {
    if (mWebView != null && mJson != null && mJsCallback != null && isRequestBluePay) {
      PermissionUtil.onRequestPermissionsResult((Activity) context, requestCode, permissions, grantResults, mPermissionGrant);
    }
    isRequestBluePay = false;
  }

  public static void callBluePayGrant(final WebView webView, final String json, final JsCallback callback) {
    // Null or empty JSON ends quietly, without invoking the callback.
    if (json == null || json.equals("")) {
      return;
    }

    // The init result goes to the callback first, with resultCode parsed as an int. Only "200"
    // continues to buyWithBluePay, which then invokes the same callback again with the payment
    // outcome.
    Client.init((Activity) webView.getContext(), new BlueInitCallback() {

      @Override
      public void initComplete(final String resultCode, final String message) {
        UiThreadPoster.postDelayed(50L, new Runnable() {
          @Override
          public void run() {
            try {
              callback.invoke(Integer.parseInt(resultCode), message);
            } catch (JsCallback.JsCallbackException e) {
              e.printStackTrace();
            }
            if (resultCode.equals("200")) {
              buyWithBluePay(webView, json, callback);
            }
          }
        });
      }
    });
  }

  public static void GoogleWallet(WebView webView, String productId, String extra, String callback) {
    // The callback name is passed through as a string to GoogleIapManager.
    GoogleIapManager.getInstance().startPurchase(webView, productId, extra, callback);
  }
}
