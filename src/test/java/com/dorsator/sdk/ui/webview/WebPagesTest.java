package com.dorsator.sdk.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsator.sdk.GBSDK;
import com.dorsator.sdk.GBSDKConstant;
import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.SdkTest;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.ui.webview.jsjava.JsWebChromeClient;
import com.dorsator.sdk.ui.webview.jsjava.UploadConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class WebPagesTest extends SdkTest {
    /**
     * A one-element array so the anonymous purchase listener can store its last result as "state
     * message"; closing the pay page unpaid gives "false User Cancel".
     */
    private final String[] purchase = new String[1];
    /**
     * Counted by the logout listener; LogoutRequest replies on its own worker thread, so the test
     * reads it through waitFor.
     */
    private int logouts;

    @Test
    public void pagesOpenOverTheGameWithTheirBarAndHideTheFloatingButton() throws Exception {
        portalData.getJSONObject("config").put("bulletinUrl", "/notice.html");
        // The menu reply has show true and one "help" item, so after login FloatingController gets
        // a config to build and show its panel.
        portalData.put("menu", new JSONObject().put("show", true).put("view", new JSONObject().put("margin", new JSONArray("[0,0,0,0]")))
                .put("menu", new JSONArray().put(new JSONObject().put("key", "help").put("title", "Help").put("href", "/help.html"))));
        initSdk();
        String uid = loginAsGuest();
        // The button exists only once the menu has been fetched after login, so this waits instead
        // of asserting at once.
        waitFor(() -> floatButton() != null && floatButton().getVisibility() == View.VISIBLE);

        String page = System.getProperty("portal.host") + "/page.html";
        GBSDK.getInstance().showWebView(activity, page);
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.gbwebview));
        assertEquals(page, web.getLastLoadedUrl());
        // A page over the game hides the floating button until it closes.
        assertEquals(View.GONE, floatButton().getVisibility());
        // Two history entries give back and forward somewhere to go, so each bar button reaches
        // the WebView exactly once.
        web.pushEntryToHistory(page);
        web.pushEntryToHistory(page + "#2");
        activity.findViewById(R.id.btn_webview_back).performClick();
        activity.findViewById(R.id.btn_webview_forward).performClick();
        activity.findViewById(R.id.btn_webview_refresh).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());
        activity.findViewById(R.id.btn_webview_close).performClick();
        assertNull(activity.findViewById(R.id.gbwebview));
        assertEquals(View.VISIBLE, floatButton().getVisibility());

        GBSDK.getInstance().personal(activity);
        // personal and feedback load the signed URLs GlobalState.getUrl builds for "user" and
        // "feedback"; assertPageFrom also closes each page.
        assertPageFrom(GlobalState.getInstance().getUrl("user"), uid);
        GBSDK.getInstance().feedback(activity);
        assertPageFrom(GlobalState.getInstance().getUrl("feedback"), uid);

        openPayPage();
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.gbwebview)).getLastLoadedUrl().contains("/sdk/pay.html?"));
        activity.findViewById(R.id.btn_webview_close).performClick();
        assertNull(activity.findViewById(R.id.gbwebview));
        // Closing the pay page without paying reports purchase(false, "User Cancel").
        assertEquals("false User Cancel", purchase[0]);

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        GBSDK.getInstance().bulletin(activity);
        // The test expects the adjuster to be dropped when the tips page closes: a later
        // getInstance gives a different object, which is then released.
        SoftInputAdjuster adjuster = SoftInputAdjuster.getInstance(null);
        // The bulletin loads the config's bulletinUrl resolved against the portal host, in the
        // tips web view rather than the main one.
        assertEquals(System.getProperty("portal.host") + "/notice.html",
                shadowOf((WebView) activity.findViewById(R.id.gb_tips_webview)).getLastLoadedUrl());
        assertEquals(View.GONE, floatButton().getVisibility());
        activity.findViewById(R.id.btn_tips_webview_close).performClick();
        assertNull(activity.findViewById(R.id.gb_tips_webview));
        assertEquals(View.VISIBLE, floatButton().getVisibility());
        SoftInputAdjuster next = SoftInputAdjuster.getInstance(null);
        next.release();
        assertNotSame(adjuster, next);
    }

    @Test
    public void pageScriptCallsTheSdkThroughPromptAndGetsJsonAnswers() throws Exception {
        initSdk();
        loginAsGuest();
        GBSDK.getInstance().log();
        GBSDK.getInstance().setLogoutLister(new GBSDKListener() {
            @Override
            public void logout(boolean success) {
                logouts++;
            }
        });
        openPayPage();
        WebView pay = activity.findViewById(R.id.gbwebview);
        shadowOf(pay).getWebChromeClient().onProgressChanged(pay, 50);

        // Bridge answers are JSON {"code", "result"}: 200 with a null result for a method that
        // ran, and GBCharge's log shows the string argument arrived.
        assertEquals("{\"code\":200,\"result\":null}", prompt(pay, "setTopupResult", "[\"string\"]", "[\"paid 5\"]"));
        assertEquals("setTopupResult = paid 5", ShadowLog.getLogsForTag("GBCharge").get(0).msg);
        // A JSON null argument reaches the method as null.
        prompt(pay, "setTopupResult", "[\"null\"]", "[null]");
        assertEquals("setTopupResult = null", ShadowLog.getLogsForTag("GBCharge").get(1).msg);
        assertEquals("{\"code\":200,\"result\":null}", prompt(pay, "setHidePayPage", "[\"boolean\"]", "[true]"));
        // A number where setTopupResult takes a string answers code 500, as does an unknown
        // method.
        assertTrue(prompt(pay, "setTopupResult", "[\"number\"]", "[5]").startsWith("{\"code\":500"));
        assertTrue(prompt(pay, "noSuchMethod", "[]", "[]").startsWith("{\"code\":500"));
        // A message without a method is not claimed: onJsPrompt returns false, which leaves the
        // prompt to the WebView's default handling.
        assertFalse(new JsWebChromeClient(null, null).onJsPrompt(pay, "page", "{}", "", new JsPromptResult(r -> {
        })));
        // webBinding switches the SDK into bind mode and opens the login screen under the bind
        // title.
        prompt(pay, "webBinding", "[]", "[]");
        assertTrue(GlobalState.getInstance().bindMode);
        assertEquals(activity.getString(R.string.gb_gamebegin_bind_type),
                ((TextView) activity.findViewById(R.id.gb_login_with_text)).getText().toString());
        prompt(pay, "afterLogout", "[]", "[]");
        // Sign-out at the portal and the logout callback both finish off the main thread, hence
        // the wait for one request and one callback.
        waitFor(() -> logouts == 1 && portal.requests("/sdk/sign-out.api").size() == 1);
        assertFalse(GBSDK.getInstance().isLogined());
        // closeWindow removes the pay page, which reports the purchase as cancelled.
        assertEquals("{\"code\":200,\"result\":null}", prompt(pay, "closeWindow", "[]", "[]"));
        assertNull(activity.findViewById(R.id.gbwebview));
        assertEquals("false User Cancel", purchase[0]);

        GBSDK.getInstance().personal(activity);
        // From the user-centre page, afterLogout also closes the page, and no login screen is left
        // on top.
        prompt((WebView) activity.findViewById(R.id.gbwebview), "afterLogout", "[]", "[]");
        idle();
        assertNull(activity.findViewById(R.id.gbwebview));
        assertNull(activity.findViewById(R.id.gb_login_with_text));
        waitFor(() -> logouts == 2 && portal.requests("/sdk/sign-out.api").size() == 2);
    }

    @Test
    public void pageUploadsAPickedImageSignedAndHearsTheReplyOrTheFailure() throws Exception {
        initSdk();
        loginAsGuest();
        GBSDK.getInstance().personal(activity);
        WebView web = activity.findViewById(R.id.gbwebview);
        ShadowActivity game = shadowOf(activity);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the storage permission, uploadImage only requests it; the null next intent shows
        // no chooser was started.
        prompt(web, "uploadImage", "[\"string\",\"function\"]", "[\"avatar\",1]");
        assertEquals(storage, game.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, game.getNextStartedActivityForResult().intent.getAction());
        assertNull(game.getNextStartedActivityForResult());
        // Granting in the shadow application and passing the result to the SDK lets the next call
        // reach the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        GBSDK.getInstance().onRequestPermissionsResult(activity, game.getLastRequestedPermission().requestCode,
                new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The second argument is the page's callback id; it comes back as the first argument of
        // __cb, here 2.
        assertEquals("{\"code\":200,\"result\":null}", prompt(web, "uploadImage", "[\"string\",\"function\"]", "[\"avatar\",2]"));
        ShadowActivity.IntentForResult gallery = game.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(UploadConstants.REQUEST_IMAGE, gallery.requestCode);

        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The stream registered for the picked Uri supplies seven bytes, which the portal reports
        // back as 'size':7.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("PNGDATA".getBytes()));
        GBSDK.getInstance().onActivityResult(UploadConstants.REQUEST_IMAGE, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload runs off the main thread and its answer reaches the page through a
        // javascript: URL, so each poll idles the looper 100 ms until a __cb( load appears.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(web).getLastLoadedUrl().contains("__cb(");
        });
        // A sorted copy of what the portal received: removing "signature" and the file part
        // "upload" leaves exactly the fields HttpUtil.sign covered, e.g. info=avatar.
        Map<String, String> sent = new TreeMap<String, String>(portal.requests("/sdk/service-upload.api").get(0).params);
        assertEquals("avatar", sent.get("info"));
        String signature = sent.remove("signature");
        sent.remove("upload");
        assertEquals(HttpUtil.sign(sent), signature);
        String url = shadowOf(web).getLastLoadedUrl();
        // The callback arguments are [status, reply]: "200" and the portal's JSON reply.
        assertTrue(url, url.startsWith("javascript:window[\"GBFloat\"].__cb(2,[\"200\",\"{'code':'1','message':'Upload success'"));
        assertTrue(url, url.contains("'size':7") && url.contains("'info':'avatar'"));

        prompt(web, "uploadImage", "[\"string\",\"function\"]", "[\"avatar\",3]");
        assertEquals(UploadConstants.REQUEST_IMAGE, game.getNextStartedActivityForResult().requestCode);
        // A cancelled chooser ends callback 3 without a call here; callback 4 then gets RESULT_OK
        // with no data.
        GBSDK.getInstance().onActivityResult(UploadConstants.REQUEST_IMAGE, Activity.RESULT_CANCELED, null);
        prompt(web, "uploadImage", "[\"string\",\"function\"]", "[\"avatar\",4]");
        assertEquals(UploadConstants.REQUEST_IMAGE, game.getNextStartedActivityForResult().requestCode);
        GBSDK.getInstance().onActivityResult(UploadConstants.REQUEST_IMAGE, Activity.RESULT_OK, null);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(web).getLastLoadedUrl().contains("__cb(4,");
        });
        // A result with no file reports status "-1" with an empty reply and toasts "Upload
        // failed!".
        assertEquals("javascript:window[\"GBFloat\"].__cb(4,[\"-1\",\"\"])", shadowOf(web).getLastLoadedUrl());
        assertEquals("Upload failed!", ShadowToast.getTextOfLatestToast());
    }

    private void openPayPage() {
        HashMap<String, String> server = new HashMap<String, String>();
        // The server id is set before buy so the pay page has a server to charge for.
        server.put(GBSDKConstant.SERVER_ID, "s1");
        GBSDK.getInstance().serverInfo(server);
        GBSDK.getInstance().buy(activity, "gem100", "extra", new GBSDKListener() {
            @Override
            public void purchase(boolean state, String message) {
                purchase[0] = state + " " + message;
            }
        });
    }

    private void assertPageFrom(String url, String uid) {
        String loaded = shadowOf((WebView) activity.findViewById(R.id.gbwebview)).getLastLoadedUrl();
        // Only the part up to and including '?' is compared, plus the uid; with no '?', indexOf
        // gives -1, substring(0, 0) is empty and any URL matches that part.
        assertTrue(loaded, loaded.startsWith(url.substring(0, url.indexOf('?') + 1)) && loaded.contains("uid=" + uid));
        activity.findViewById(R.id.btn_webview_close).performClick();
    }

    /** What onJsPrompt answers to the message the injected script sends for method(args). */
    private String prompt(WebView web, String method, String types, String args) {
        JsPromptResult result = new JsPromptResult(r -> {
        });
        // For example, {"method":"uploadImage","types":["string","function"],"args":["avatar",2]};
        // a "function" argument is sent as a numeric callback id.
        String message = "{\"method\":\"" + method + "\",\"types\":" + types + ",\"args\":" + args + "}";
        // The chrome client must return true to claim the message, otherwise the result holds no
        // answer.
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, "page", message, "", result));
        return result.getStringResult();
    }

    private View floatButton() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // The button's text can end in the red new mark, so only its "GB" start is matched;
            // null is returned before the panel is created.
            if (v instanceof LinearLayout && ((LinearLayout) v).getChildAt(0) instanceof TextView
                    && ((TextView) ((LinearLayout) v).getChildAt(0)).getText().toString().startsWith("GB")) {
                return v;
            }
        }
        return null;
    }
}
