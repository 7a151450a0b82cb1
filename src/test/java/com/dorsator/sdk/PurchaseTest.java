/*
 * Drives the SDK's purchase page, a WebView that GBSDK.buy opens with a signed pay URL. The page's
 * script talks to the SDK through prompt messages, which js() builds and hands to the WebView's
 * chrome client. Outcomes reach the game as listener calls gathered in results as
 * "name:state:message", or go back to the page as javascript: URLs read by loaded() and later().
 * Google Play and BluePay payments are played by answering the started purchase activity or
 * permission request through GBSDK.onActivityResult and onRequestPermissionsResult. openChargePage
 * is the shared setup for the store tests.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.bluepay.pay.BluePay;
import com.dorsator.sdk.iap.billing.IabHelper;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.util.HashUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import portal.PortalServer;

public class PurchaseTest extends SdkTest {
    private final List<String> results = new ArrayList<String>();

    /**
     * The name tells which buy call's listener received a given result.
     */
    private GBSDKListener listener(final String name) {
        return new GBSDKListener() {
            @Override
            public void purchase(boolean state, String message) {
                results.add(name + ":" + state + ":" + message);
            }
        };
    }

    /**
     * Without a server id, buy opens no page, as the first buy in the first test shows.
     */
    private void serverInfo() {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put(GBSDKConstant.SERVER_ID, "s7");
        GBSDK.getInstance().serverInfo(info);
    }

    private WebView page() {
        return (WebView) activity.findViewById(R.id.gbwebview);
    }

    private int contentViews() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    /** A call of the page's script: window.GBSDK.method(args), an Integer standing for a JS function. */
    private void js(String method, Object... args) throws Exception {
        // An Integer is typed as a function and anything else as a string; for example
        // js("callBluePay", json, 1) sends types ["string","function"].
        JSONArray types = new JSONArray();
        JSONArray values = new JSONArray();
        for (Object a : args) {
            types.put(a instanceof Integer ? "function" : "string");
            values.put(a);
        }
        String msg = new JSONObject().put("method", method).put("types", types).put("args", values).toString();
        // The receiver does nothing because the answer is read back through getStringResult.
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
            }
        });
        // The prompt must be handled (true) and answered with code 200, or the call counts as
        // rejected.
        assertTrue(shadowOf(page()).getWebChromeClient().onJsPrompt(page(), "", msg, "", result));
        assertEquals(200, new JSONObject(result.getStringResult()).getInt("code"));
    }

    private String loaded() {
        return shadowOf(page()).getLastLoadedUrl();
    }

    /** Runs one round of the page callbacks posted with a delay; answers the page's last script. */
    private String later() {
        // Moving the main looper clock 60 ms runs only the posts due by then, so consecutive calls
        // can see consecutive callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        return loaded();
    }

    private static String cb(Object... args) {
        // For example cb(200, "Init success") gives javascript:window["GBSDK"].__cb(1,[200,"Init
        // success"]); the 1 matches the Integer 1 that these tests pass to js() as the function.
        return "javascript:window[\"GBSDK\"].__cb(1," + new JSONArray(Arrays.asList(args)) + ")";
    }

    @Test
    public void buyOpensSignedPayPageAndReportsPageResults() throws Exception {
        initSdk();
        loginAsGuest();
        String uid = GlobalState.getInstance().user.uid;
        GBSDK.getInstance().buy(activity, "gold100", "cb1", listener("none"));
        assertNull(page());

        serverInfo();
        Map<String, String> custom = new HashMap<String, String>();
        custom.put("role", "knight");
        custom.put("quantity", "9");
        // The custom map's quantity of 9 does not reach the URL, which still says 1, while role
        // passes through.
        GBSDK.getInstance().buy(activity, "gold100", "cb1", custom, listener("first"));
        Uri url = Uri.parse(loaded());
        assertEquals(System.getProperty("portal.host") + ApiPaths.payHtml, url.toString().substring(0, url.toString().indexOf('?')));
        assertEquals(uid, url.getQueryParameter("uid"));
        assertEquals("s7", url.getQueryParameter("serverId"));
        assertEquals("gold100", url.getQueryParameter("productId"));
        assertEquals("1", url.getQueryParameter("quantity"));
        assertEquals("cb1", url.getQueryParameter("callback"));
        assertEquals("knight", url.getQueryParameter("role"));
        // The signature covers every other parameter's value in sorted key order, each followed by
        // "#", then the appKey; for example the first keys callback and productId give
        // "cb1#gold100#...".
        StringBuilder signed = new StringBuilder();
        for (String k : new TreeSet<String>(url.getQueryParameterNames())) {
            signed.append(k.equals("signature") ? "" : url.getQueryParameter(k) + "#");
        }
        assertEquals(HashUtil.hash(signed + GlobalState.getInstance().appKey), url.getQueryParameter("signature"));
        // Opening the page also reports onChargeStart for the product to the stats path.
        waitFor(() -> portal.requests("/sdk/stats.api").stream().anyMatch(r -> "onChargeStart".equals(r.params.get("event"))
                && "gold100".equals(r.params.get("productId"))));

        WebView first = page();
        int views = contentViews();
        // A buy while the page is open reuses the WebView and loads nothing new, but its listener
        // takes over: "second", not "first", receives the next result.
        GBSDK.getInstance().buy(activity, "gold200", "cb2", listener("second"));
        assertSame(first, page());
        assertEquals(views, contentViews());
        assertEquals(url.toString(), loaded());

        js("onChargeSuccess", "extra");
        activity.findViewById(R.id.btn_webview_close).performClick();
        // The activity-less buy reopens the page after the close.
        GBSDK.getInstance().buy("gold100", "cb1", listener("third"));
        // A failure reports its second argument as the message.
        js("onChargeFailed", "500", "card declined");
        activity.findViewById(R.id.btn_webview_close).performClick();
        GBSDK.getInstance().buy("gold100", "cb1", listener("fourth"));
        assertNotNull(page());
        // Closing the page with no result reports User Cancel to the last listener and removes the
        // page.
        activity.findViewById(R.id.btn_webview_close).performClick();
        assertNull(page());
        List<String> want = new ArrayList<String>();
        want.add("second:true:purchase success");
        want.add("third:false:card declined");
        want.add("fourth:false:User Cancel");
        assertEquals(want, results);
    }

    /** A guest with a server opens the charge page; the config carries a Google key and products. */
    private void openChargePage() throws Exception {
        // Set before initSdk so the loaded config carries the Google key and product list.
        portalData.getJSONObject("config").put("google", new JSONObject().put("base64", "KEY64"))
                .put("productIdSet", new JSONArray().put("gold100"));
        initSdk();
        loginAsGuest();
        serverInfo();
        GBSDK.getInstance().buy(activity, "gold100", "cb1", listener("buy"));
        assertNotNull(page());
    }

    /** Plays Google Play: the purchase flow the page started is answered as the store would. */
    private void answerGooglePlay(String payload) {
        // Idling lets the page's call reach the point where the purchase activity is started.
        idle();
        Intent flow = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IabHelper.ACTION_PURCHASE, flow.getAction());
        assertEquals("gold100", flow.getStringExtra(IabHelper.EXTRA_SKU));
        assertEquals(payload, flow.getStringExtra(IabHelper.EXTRA_DEVELOPER_PAYLOAD));
        // The same empty result is sent for every purchase; whether it counts as paid depends on
        // IabHelper.payNextPurchase being called beforehand.
        GBSDK.getInstance().onActivityResult(GBSDKConstant.GOOGLE_IAP_REQUEST_CODE, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void googleWalletUnpaidCallsBackWithoutReceiptAndPaidIsVerifiedAndConsumed() throws Exception {
        openChargePage();
        js("GoogleWallet", "gold100", "topup-1", "done1()");
        answerGooglePlay("topup-1");
        // Unpaid: the page's callback script runs at once and no receipt is sent.
        assertEquals("javascript:done1()", loaded());

        IabHelper.payNextPurchase();
        js("GoogleWallet", "gold100", "topup-2", "done2()");
        answerGooglePlay("topup-2");
        // Paid: the receipt goes to the portal first, so the callback must be polled for.
        waitFor(() -> "javascript:done2()".equals(loaded()));
        List<PortalServer.Request> receipts = portal.requests(ApiPaths.googleWalletReceipt);
        assertEquals(2, receipts.size());
        assertEquals("-2", receipts.get(0).params.get("status"));
        // Both receipt requests carry the paid purchase's data, with status -2 first and 1 second.
        assertEquals("1", receipts.get(1).params.get("status"));
        for (PortalServer.Request r : receipts) {
            JSONObject purchase = new JSONObject(r.params.get("purchaseData"));
            assertEquals("topup-2", purchase.getString("developerPayload"));
            assertEquals("gold100", purchase.getString("productId"));
        }
    }

    @Test
    public void googleWalletAlreadyOwnedStartsNoNewPurchaseFlow() throws Exception {
        openChargePage();
        // the receipt server can't be reached, so the paid purchase stays owned, not consumed
        System.setProperty("portal.host", "http://127.0.0.1:1");
        IabHelper.payNextPurchase();
        js("GoogleWallet", "gold100", "t1", "done1()");
        answerGooglePlay("t1");
        js("GoogleWallet", "gold100", "t2", "done2()");
        answerGooglePlay("t2");
        // Google Play answers 7 (already owned): the page is called back and nothing is bought again
        assertEquals("javascript:done2()", loaded());
        idle();
        // No purchase activity was started for the second request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static String bluePay(String type) throws Exception {
        return new JSONObject().put("type", type).put("productName", "Gold").put("productId", "gold100")
                .put("price", "100").put("orderId", "o1").put("channel", "c").put("serverId", "s7").toString();
    }

    /** The page asks BluePay to pay; the game hands the permission answer to the SDK. */
    private void callBluePayGranted(String json) throws Exception {
        js("callBluePay", json, 1);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 102 asks for both phone permissions.
        assertEquals(102, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(asked.requestedPermissions));
        String before = loaded();
        // Nothing is called back while the permission answer is pending.
        assertEquals(before, later());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Grant results of 0 are PackageManager.PERMISSION_GRANTED for both permissions.
        GBSDK.getInstance().onRequestPermissionsResult(activity, 102, asked.requestedPermissions, new int[]{0, 0});
        assertEquals(cb(200, "Init success"), later());
    }

    @Test
    public void callBluePayAsksPhonePermissionsThenPaysByJsonTypeUnpaid() throws Exception {
        openChargePage();
        callBluePayGranted(bluePay("payBySMS"));
        // Without payNextPayment, the SMS payment answers 603 "User cancel".
        assertEquals(cb(603, "User cancel"), later());
        // Each row is pay type, expected code and message; only the cash card answers 500 "Fail".
        String[][] types = {{"payByWallet", "603", "User cancel"}, {"payByCashcard", "500", "Fail"},
                {"payByBank", "603", "User cancel"}};
        for (String[] t : types) {
            js("callBluePay", bluePay(t[0]), 1);
            // With permissions already granted, each call starts at once with "Init success" and
            // then gives its result.
            assertEquals(cb(200, "Init success"), later());
            assertEquals(t[0], cb(Integer.parseInt(t[1]), t[2]), later());
        }
        String last = loaded();
        // An empty JSON argument yields no callback over two rounds.
        js("callBluePay", "", 1);
        assertEquals(last, later());
        assertEquals(last, later());
    }

    @Test
    public void callBluePayPaidAfterPermissionGrantPaysOnce() throws Exception {
        openChargePage();
        BluePay.payNextPayment();
        callBluePayGranted(bluePay("payBySMS"));
        assertEquals(cb(200, "Success"), later());
    }

    @Test
    public void callBluePayWithPhonePermissionsDeniedPaysNothing() throws Exception {
        openChargePage();
        BluePay.payNextPayment();
        js("callBluePay", bluePay("payBySMS"), 1);
        String before = loaded();
        // Grant results of -1 are PackageManager.PERMISSION_DENIED; even with the next payment set
        // to pay, no callback follows.
        GBSDK.getInstance().onRequestPermissionsResult(activity, 102,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{-1, -1});
        assertEquals(before, later());
        assertEquals(before, later());
    }
}
