package com.dorsator.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorsator.sdk.model.GlobalState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import portal.PortalServer;

/**
 * Base of the SDK's tests: a game Activity, the portal stand-in at "portal.host", and fresh SDK singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /** The SDK's singletons and static state, cleared before each test. */
    private static final String[] STATIC_STATE = {"com.dorsator.sdk.GBSDK", "com.dorsator.sdk.model.GlobalState",
            "com.dorsator.sdk.ui.login.LoginManager", "com.dorsator.sdk.ui.webview.WebViewManager",
            "com.dorsator.sdk.iap.ChargeManager", "com.dorsator.sdk.iap.GoogleIapManager",
            "com.dorsator.sdk.ui.floating.FloatingController", "com.dorsator.sdk.tracker.ChargeTracker",
            "com.dorsator.sdk.util.event.ListenerManager", "com.dorsator.sdk.login.facebook.FacebookLogin",
            "com.dorsator.sdk.login.google.GoogleLogin", "com.dorsator.sdk.login.line.LineLogin",
            "com.dorsator.sdk.login.twitter.TwitterLogin", "com.dorsator.sdk.util.dialog.LoadingDialog",
            "com.dorsator.sdk.util.permission.PermissionUtil", "com.dorsator.sdk.ui.webview.jsjava.GBFloat",
            "com.dorsator.sdk.ui.webview.jsjava.GBCharge", "com.dorsator.sdk.iap.billing.IabHelper"};

    protected PortalServer portal;
    /** What the portal stand-in answers: "config", "update", "menu", "lastTms". Editable during a test. */
    protected JSONObject portalData;
    protected Activity activity;

    @Before
    public void startGame() throws Exception {
        resetStaticState();
        portalData = new JSONObject().put("config", new JSONObject().put("loginList",
                new JSONArray().put("Guest").put("GameBegin").put("Facebook").put("GooglePlay").put("Line").put("Twitter")));
        portal = new PortalServer(portalData);
        System.setProperty("portal.host", portal.start());
        // No advertising-id service here: binding to it fails, as on a device without one.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The game's version, which the update check compares with the portal's.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopPortal() {
        portal.stop();
        System.clearProperty("portal.host");
    }

    /** initSDK as a game calls it, then waits for the config to load. */
    protected void initSdk() {
        GBSDK.getInstance().initSDK(activity, "1001", "test", GBSDKConstant.LANG_EN, false);
        waitFor(() -> GlobalState.getInstance().config.loaded);
    }

    /** A guest login through the login page, as a player taps it; answers the uid. */
    protected String loginAsGuest() {
        GBSDK.getInstance().login(activity, new GBSDKListener() { });
        waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("Guest") != null);
        activity.getWindow().getDecorView().findViewWithTag("Guest").performClick();
        waitFor(() -> GBSDK.getInstance().isLogined() && GlobalState.getInstance().user != null);
        return GlobalState.getInstance().user.uid;
    }

    /** Runs the main looper until the condition holds (the SDK's requests run on their own threads). */
    protected void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 400; i++) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(25);
            }
            assertTrue("condition not reached", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetStaticState() throws Exception {
        for (String name : STATIC_STATE) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive() && !field.getType().getName().startsWith("java.util")
                        && !field.getType().getName().endsWith("PermissionCallback") && !field.getName().equals("TAG")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
