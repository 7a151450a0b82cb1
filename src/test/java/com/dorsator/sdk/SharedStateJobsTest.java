/*
 * Covers SDK jobs driven by shared state and config: the update dialog, the exit dialog on back
 * press, language handling, the logging switch, the signed config request, config failure and
 * retry, and config flags. The @Before step resets the logger and clears LocaleUtil's static
 * fields by reflection, so that neither logging nor a language leaks from one test into the next.
 * Dialogs are read through ShadowAlertDialog, log lines through ShadowLog, and portal requests
 * through the base test's portal, with waitFor bridging the asynchronous replies.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.locale.LocaleUtil;
import com.dorsator.sdk.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The jobs resting on GlobalState, ConfigInfo and the util classes. */
public class SharedStateJobsTest extends SdkTest {

    /** A game Activity whose finish stops the exit path before System.exit(0). */
    public static class GameActivity extends Activity {
        /**
         * super.finish runs first, so isFinishing is already true when the test checks it; the
         * throw then unwinds the SDK's exit path at that point.
         */
        @Override
        public void finish() {
            super.finish();
            throw new ExitStopped();
        }
    }

    /**
     * A distinct type, so the test can tell this stop from any other runtime error.
     */
    static class ExitStopped extends RuntimeException {
    }

    @Before
    public void freshLoggerAndLocale() throws Exception {
        // Logging starts off in each test; tests that wait on debug lines call log() themselves.
        Logger.configure(false, "GBLog");
        // Both static fields are set to null, so a locale applied by an earlier test is not
        // reapplied here.
        for (String name : new String[]{"resources", "appContext"}) {
            Field f = LocaleUtil.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void newerVersionShowsUpdateDialogAndDownloadOpensTheUrl() throws Exception {
        // Version 1.1 with force "1" gives a dialog that has both Download and Later.
        portalData.put("update", update("1.1", "1"));
        initSdk();
        AlertDialog d = waitForAlert();
        assertEquals("Update", shadowOf(d).getTitle());
        assertEquals("New version", shadowOf(d).getMessage());
        assertEquals(Arrays.asList("Download", "Later"), buttons(d));
        // Download starts an ACTION_VIEW intent on the download path joined to portal.host.
        click(d, "Download");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(System.getProperty("portal.host") + "/game.apk", intent.getDataString());
    }

    @Test
    public void olderOrEqualVersionShowsNothingAndForcedUpdateHasNoLater() throws Exception {
        // Logging is switched on so the test can wait for the logged reply that holds each
        // version; this shows the reply was handled before it checks that no dialog appeared.
        GBSDK.getInstance().log();
        for (final String version : new String[]{"1.0", "0.9"}) {
            portalData.put("update", update(version, "1"));
            initSdk();
            waitFor(() -> logged("jsonString = ", "\"version\":\"" + version + "\""));
            idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // force "2" makes the update forced: only Download is visible and the dialog cannot be
        // cancelled.
        portalData.put("update", update("1.1", "2"));
        initSdk();
        AlertDialog d = waitForAlert();
        assertEquals(Arrays.asList("Download"), buttons(d));
        assertFalse(shadowOf(d).isCancelable());
    }

    @Test
    public void backPressedConfirmsExitWithItsTextsAndExitFinishesTheGame() {
        // Swaps in GameActivity, so choosing Exit stops at finish instead of running on.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        initSdk();
        final List<Boolean> told = new ArrayList<Boolean>();
        GBSDKListener listener = new GBSDKListener() {
            @Override
            public void message(boolean stats) {
                told.add(stats);
            }
        };
        GBSDK.getInstance().backPressed(listener);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the game?", shadowOf(d).getMessage());
        // The default dialog has Cancel on the positive button and Exit on the negative, since
        // buttons() lists positive first.
        assertEquals(Arrays.asList("Cancel", "Exit"), buttons(d));
        // Cancel neither calls the listener nor finishes the activity.
        click(d, "Cancel");
        assertTrue(told.isEmpty());
        assertFalse(activity.isFinishing());

        GBSDK.getInstance().backPressed("Quit", "Leave now?", "Yes", "No", listener);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(d).getTitle());
        assertEquals("Leave now?", shadowOf(d).getMessage());
        assertEquals(Arrays.asList("No", "Yes"), buttons(d));
        // The ExitStopped may come out of the click directly or wrapped by the dialog machinery,
        // so either form is accepted.
        try {
            click(d, "Yes");
            fail("the Activity was not finished");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), e instanceof ExitStopped || e.getCause() instanceof ExitStopped);
        }
        // Exit reports true to the listener exactly once before finish.
        assertEquals(Arrays.asList(true), told);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressedClosesAnOpenWebPageInstead() {
        initSdk();
        GBSDK.getInstance().showWebView(activity, System.getProperty("portal.host") + "/page.html");
        assertNotNull(activity.findViewById(R.id.gbwebview));
        // With a web page open, back press closes the page instead; there is no dialog and no call
        // to the listener.
        GBSDK.getInstance().backPressed(new GBSDKListener() {
            @Override
            public void message(boolean stats) {
                fail("exit reported");
            }
        });
        assertNull(activity.findViewById(R.id.gbwebview));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void languageIsAppliedToTheActivityReappliedAndSentToThePortal() {
        GBSDK sdk = GBSDK.getInstance();
        // Before init, setLanguage without an activity stores nothing in GlobalState and leaves
        // the locale unchanged.
        sdk.setLanguage(GBSDKConstant.LANG_DE);
        assertNull(GlobalState.getInstance().language);
        assertFalse("de".equals(locale().getLanguage()));
        // With an activity, the language applies at once; LANG_ZH_HK shows up as
        // Locale.TRADITIONAL_CHINESE.
        sdk.setLanguage(activity, GBSDKConstant.LANG_ZH_HK);
        assertEquals(Locale.TRADITIONAL_CHINESE, locale());
        initSdk();
        assertEquals(Locale.ENGLISH, locale());
        sdk.setLanguage(GBSDKConstant.LANG_JA);
        assertEquals(Locale.JAPANESE, locale());
        // systemLocale mimics a system change to German; both configurationChanged and onResume
        // put Japanese back.
        systemLocale(Locale.GERMANY);
        sdk.configurationChanged(activity.getResources().getConfiguration());
        assertEquals(Locale.JAPANESE, locale());
        systemLocale(Locale.GERMANY);
        sdk.onResume(activity);
        assertEquals(Locale.JAPANESE, locale());
        // The onResume stats event reports the chosen language as "ja".
        waitFor(() -> stats("onResume") != null);
        assertEquals("ja", stats("onResume").get("lang"));
    }

    @Test
    public void defaultLanguageIsRestoredAsEnglishByTheNextInit() {
        // LANG_DEFAULT is applied as English, and a later initSDK without a language keeps English
        // even after the system switches to German.
        GBSDK.getInstance().setLanguage(activity, GBSDKConstant.LANG_DEFAULT);
        assertEquals(Locale.ENGLISH, locale());
        systemLocale(Locale.GERMANY);
        GBSDK.getInstance().initSDK(activity, "1001", "test", false);
        assertEquals(Locale.ENGLISH, locale());
        waitFor(() -> GlobalState.getInstance().config.loaded);
    }

    @Test
    public void logSwitchesSdkLoggingOn() {
        GBSDK sdk = GBSDK.getInstance();
        sdk.setLanguage("de");
        // The same setLanguage call logs its line only after log() has been called.
        assertFalse(logged("GameBegin SDK语言", ""));
        sdk.log();
        sdk.setLanguage("de");
        assertTrue(logged("GameBegin SDK语言", ""));
    }

    @Test
    public void debugInitLogsAndSetMarketIsSentSigned() throws Exception {
        // The market is set before init and goes out as a parameter of the config request.
        GBSDK.getInstance().setMarket(GBSDKConstant.MARKET_TAPTAP);
        GBSDK.getInstance().initSDK(activity, "1001", "test", GBSDKConstant.LANG_EN, true);
        waitFor(() -> GlobalState.getInstance().config.loaded);
        assertTrue(logged("urlName = ", "market=TapTap"));
        assertFalse(GBSDK.getInstance().isLogined());
        Map<String, String> params = new TreeMap<String, String>(portal.requests("/sdk/service-config.api").get(0).params);
        assertEquals("TapTap", params.get("market"));
        // Signature check: the signature is removed, the other values are taken in key order from
        // the TreeMap, each is followed by '#', and the result is MD5-hashed into 32 hex digits
        // padded with zeros. For example, {a=1, b=2} signs "1#2#".
        String signature = params.remove("signature");
        StringBuilder signed = new StringBuilder();
        for (String value : params.values()) {
            signed.append(value).append('#');
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), signature);
    }

    @Test
    public void configCodeOtherThanOneChangesNothingAndIsNotRetried() {
        // With no config in the portal data, the reply is not a success; nothing is loaded, no
        // toast appears, and 10 s on there is still only one request.
        portalData.remove("config");
        GBSDK.getInstance().log();
        GBSDK.getInstance().initSDK(activity, "1001", "test", GBSDKConstant.LANG_EN, false);
        waitFor(() -> logged("GBHttpConfigRequest", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(GlobalState.getInstance().config.loaded);
        assertTrue(GlobalState.getInstance().config.loginList.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, portal.requests("/sdk/service-config.api").size());
    }

    @Test
    public void configFailureShowsToastAndRetriesAfterFiveSeconds() throws Exception {
        // A non-numeric updateCustomerTime makes config handling fail, which raises the toast and
        // schedules a retry.
        JSONObject config = portalData.getJSONObject("config").put("updateCustomerTime", "soon");
        GBSDK.getInstance().initSDK(activity, "1001", "test", GBSDKConstant.LANG_EN, false);
        // Waits both for the toast and for a main-looper task scheduled in the future, which is
        // the retry.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        assertEquals("Can't to connect to the server...", ShadowToast.getTextOfLatestToast());
        // The retry is due exactly 5000 ms later.
        assertEquals(5000, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        // The value is corrected before the retry, so the second attempt loads the config and
        // parses 3.
        config.put("updateCustomerTime", "3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> GlobalState.getInstance().config.loaded);
        assertEquals(3, GlobalState.getInstance().config.updateCustomerTime);
    }

    @Test
    public void configHidesFloatButtonAndGivesSavedTestUserDebugLogging() throws Exception {
        GBSDKUserModel user = new GBSDKUserModel();
        user.uid = "100007";
        AppUtil.saveUser(activity, user);
        // isHideFloatBtn 1 sets hideFloatButton. Listing the saved user's uid in testUsers turns
        // on debug, which makes track log its request without log() being called.
        portalData.getJSONObject("config").put("isHideFloatBtn", 1).put("testUsers", new JSONArray().put("100007"));
        initSdk();
        assertTrue(GlobalState.getInstance().config.hideFloatButton);
        waitFor(() -> GlobalState.getInstance().debug);
        GBSDK.getInstance().track("level1");
        waitFor(() -> logged("urlName = ", "param=level1"));
    }

    private static JSONObject update(String version, String force) throws Exception {
        // The text object supplies the dialog's message (hint), its button labels (download,
        // later) and its title (ok).
        return new JSONObject().put("version", version).put("force", force).put("download", "/game.apk")
                .put("text", new JSONObject().put("hint", "New version").put("download", "Download")
                        .put("ok", "Update").put("later", "Later"));
    }

    private AlertDialog waitForAlert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Texts of the visible positive and negative buttons, positive first; a hidden Later button is
     * left out.
     */
    private static List<String> buttons(AlertDialog d) {
        List<String> texts = new ArrayList<String>();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button b = d.getButton(which);
            if (b.getVisibility() == View.VISIBLE) {
                texts.add(b.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Clicks the first of positive or negative whose text matches, and fails the test if neither
     * does.
     */
    private void click(AlertDialog d, String text) {
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (text.contentEquals(d.getButton(which).getText())) {
                d.getButton(which).performClick();
                idle();
                return;
            }
        }
        fail("no button " + text);
    }

    /**
     * True if any DEBUG entry under tag contains part; an empty part matches any entry.
     */
    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.DEBUG && item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private Locale locale() {
        return activity.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Copies the current configuration with a new locale, standing for a system language change
     * that the SDK did not make.
     */
    private void systemLocale(Locale locale) {
        Resources res = activity.getResources();
        Configuration c = new Configuration(res.getConfiguration());
        c.setLocale(locale);
        res.updateConfiguration(c, res.getDisplayMetrics());
    }

    /**
     * The first stats request for the event, or null before one has arrived.
     */
    private Map<String, String> stats(String event) {
        for (portal.PortalServer.Request r : portal.requests("/sdk/stats.api")) {
            if (event.equals(r.params.get("event"))) {
                return r.params;
            }
        }
        return null;
    }
}
