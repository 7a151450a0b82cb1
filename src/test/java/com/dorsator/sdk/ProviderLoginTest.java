/*
 * Drives the SDK's third-party login and bind flows for the four providers in PROVIDERS against
 * the portal that SdkTest starts. Each flow taps a provider button on the SDK's login or bind page
 * and takes the activity the SDK starts for a result. It then hands a crafted result Intent back
 * through GBSDK.onActivityResult. The tests then check the portal's requests, GlobalState, the
 * stored user and the listener calls gathered in logins. Loops end each provider with logout() so
 * the next provider starts signed out.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.appsflyer.AppsFlyerProperties;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import portal.PortalServer;

public class ProviderLoginTest extends SdkTest {
    // login button tag, portal login path, bind path, the param carrying the provider's user id
    private static final String[][] PROVIDERS = {
            {"Facebook", "/sdk/sign-FBLoginApi.api", "/sdk/sign-FBLoginBindApi.api", "userId"},
            {"GooglePlay", "/sdk/sign-googleSdkApi.api", "/sdk/sign-googleBindSdkApi.api", "playerId"},
            {"Line", "/sdk/sign-lineLoginApi.api", "/sdk/sign-lineBindApi.api", "playId"},
            {"Twitter", "/sdk/sign-twitterLoginApi.api", "/sdk/sign-twitterBindApi.api", "userId"}};
    /**
     * Path that logout() counts and waits on.
     */
    private static final String SIGN_OUT = "/sdk/sign-out.api";

    /**
     * Each entry is {success, message, user} from one login callback; flows clear it first so
     * index 0 is the callback they caused.
     */
    private final List<Object[]> logins = new ArrayList<Object[]>();
    private final GBSDKListener game = new GBSDKListener() {
        @Override
        public void login(boolean success, String message, GBSDKUserModel user) {
            logins.add(new Object[]{success, message, user});
        }
    };

    // The provider's answer: its user id and name (Facebook sends no name), or a cancel when id is null.
    private static Intent answer(String tag, String id, String name) {
        // Facebook and Twitter get no extras at all when id is null, while GooglePlay and Line
        // still get keys with null id and name, so each provider sees its own form of a cancel.
        Intent a = new Intent();
        if (tag.equals("Facebook")) {
            return id == null ? a : a.putExtra(LoginManager.EXTRA_TOKEN, "fb-token").putExtra(LoginManager.EXTRA_USER_ID, id);
        } else if (tag.equals("GooglePlay")) {
            return a.putExtra(GoogleSignInApi.EXTRA_ID, id).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name)
                    .putExtra(GoogleSignInApi.EXTRA_EMAIL, "g@example.com").putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "g-token");
        } else if (tag.equals("Line")) {
            return a.putExtra(LineLoginApi.EXTRA_USER_ID, id).putExtra(LineLoginApi.EXTRA_DISPLAY_NAME, name);
        }
        // Twitter's user id extra is a long, so id must be numeric; for example "503" becomes
        // 503L.
        return id == null ? a : a.putExtra(TwitterAuthClient.EXTRA_TOKEN, "tw-token").putExtra(TwitterAuthClient.EXTRA_SECRET, "tw-secret")
                .putExtra(TwitterAuthClient.EXTRA_USER_ID, Long.parseLong(id)).putExtra(TwitterAuthClient.EXTRA_USER_NAME, name);
    }

    private static String expectedAction(String tag) {
        // Lets signInWith check that the tapped button started the matching provider's sign-in
        // activity.
        return tag.equals("Facebook") ? LoginManager.ACTION_LOGIN : tag.equals("GooglePlay") ? GoogleSignInApi.ACTION_SIGN_IN
                : tag.equals("Line") ? LineLoginApi.ACTION_LOGIN : TwitterAuthClient.ACTION_LOGIN;
    }

    // The provider's own signed-in session, or null.
    private static Object session(String tag) {
        // Read before and after logout to check the provider session was cleared.
        return tag.equals("Facebook") ? LoginManager.getInstance().getAccessToken()
                : tag.equals("GooglePlay") ? Auth.GoogleSignInApi.getSignedInAccount()
                : tag.equals("Line") ? LineLoginApi.profile : TwitterCore.getInstance().getSessionManager().getActiveSession();
    }

    // Taps the provider's button on the login page and plays the provider with the answer.
    private void signInWith(String tag, boolean ok, Intent answer) {
        // Precondition: a page with a view tagged with this provider must be showing, or
        // findViewWithTag returns null.
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        // This consumes the queued start, so each call needs exactly one tap that started an
        // activity for result.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expectedAction(tag), started.intent.getAction());
        // Reusing the started request code routes the result to the provider that asked for it.
        GBSDK.getInstance().onActivityResult(started.requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        idle();
    }

    private void showLoginPage() {
        GBSDK.getInstance().login(activity, game);
        idle();
    }

    private GBSDKUserModel loginWith(String[] p, String id, String name) {
        showLoginPage();
        // Cleared after the page opens so index 0 below is this sign-in's callback.
        logins.clear();
        signInWith(p[0], true, answer(p[0], id, name));
        // The portal call completes off the main thread, so the callback must be polled for.
        waitFor(() -> logins.size() == 1);
        return (GBSDKUserModel) logins.get(0)[2];
    }

    // Logs out as a game does; answers the sign-out request the portal got.
    private PortalServer.Request logout() {
        // Counting first makes get(before) return this logout's request even after earlier logouts
        // in the same test.
        int before = portal.requests(SIGN_OUT).size();
        GBSDK.getInstance().logout(activity);
        waitFor(() -> portal.requests(SIGN_OUT).size() > before);
        idle();
        return portal.requests(SIGN_OUT).get(before);
    }

    @Test
    public void loginWithEachProviderSignsInAtPortal() throws Exception {
        initSdk();
        int n = 0;
        for (String[] p : PROVIDERS) {
            // Ids run 500, 501, 502, 503 for Facebook, GooglePlay, Line, Twitter.
            String id = String.valueOf(500 + n++);
            GBSDKUserModel user = loginWith(p, id, p[0] + " Player");
            assertTrue(p[0], (Boolean) logins.get(0)[0]);
            assertEquals(p[0], user.logintype);
            // Facebook's answer carries no name, so its user name is built from the id, for
            // example "Facebook_500"; the others use the name sent, such as "Line Player".
            assertEquals(p[0].equals("Facebook") ? "Facebook_" + id : p[0] + " Player", user.userName);
            // get(0) holds because each login path is used once per test.
            PortalServer.Request sent = portal.requests(p[1]).get(0);
            assertEquals(id, sent.params.get(p[3]));
            assertEquals(user.uid, GlobalState.getInstance().user.uid);
            assertEquals(user.uid, AppUtil.loadUser(activity).uid);
            assertTrue(GBSDK.getInstance().isLogined());
            // The login page's close button is gone, so the page was dismissed.
            assertNull(activity.findViewById(R.id.gb_login_close));
            logout();
        }
    }

    @Test
    public void providerCancelSignsNobodyInAndPortalRefusalShowsItsMessage() throws Exception {
        initSdk();
        // One page serves all four cancels, so a cancel must leave the page and its buttons
        // showing.
        showLoginPage();
        for (String[] p : PROVIDERS) {
            signInWith(p[0], false, answer(p[0], null, null));
        }
        // Gives any request started by a cancel time to reach the portal before asserting none
        // did.
        Thread.sleep(300);
        idle();
        for (String[] p : PROVIDERS) {
            assertTrue(p[0], portal.requests(p[1]).isEmpty());
        }
        assertTrue(logins.isEmpty());
        assertFalse(GBSDK.getInstance().isLogined());
        // Google reads a sign-in without an account as a failure
        assertEquals("Google login failed", ShadowToast.getTextOfLatestToast());

        // a provider's error ends the login: the game is told it failed
        signInWith("Facebook", true, new Intent().putExtra(LoginManager.EXTRA_ERROR, "fb down"));
        // Both errors arrive on the same still-open page, in this order, so logins holds
        // Facebook's then Line's.
        signInWith("Line", true, new Intent().putExtra(LineLoginApi.EXTRA_ERROR, "line down"));
        waitFor(() -> logins.size() == 2);
        assertEquals("fb down", logins.get(0)[1]);
        assertEquals("line down", logins.get(1)[1]);
        assertFalse((Boolean) logins.get(0)[0] || (Boolean) logins.get(1)[0]);
        assertFalse(GBSDK.getInstance().isLogined());
        // Cleared so the refusal below lands at index 0.
        logins.clear();

        // an answer without a Facebook user id: the portal refuses it
        signInWith("Facebook", true, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-token"));
        waitFor(() -> logins.size() == 1);
        assertFalse((Boolean) logins.get(0)[0]);
        assertEquals("No Facebook user id", logins.get(0)[1]);
        assertEquals("No Facebook user id", ShadowToast.getTextOfLatestToast());
        assertFalse(GBSDK.getInstance().isLogined());
        // After the refusal the login page stays, with the Facebook button still there.
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("Facebook"));

        // the same refusal at the bind path keeps the guest and the bind page
        GBSDKUserModel guest = guestAtBindPage();
        // Bind results show as toasts rather than login callbacks, so the count taken here tells
        // when a new one appears.
        int toasts = ShadowToast.shownToastCount();
        signInWith("Facebook", true, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-token"));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("No Facebook user id", ShadowToast.getTextOfLatestToast());
        // One bind request means the portal was asked and refused, rather than the SDK stopping
        // the bind itself.
        assertEquals(1, portal.requests(PROVIDERS[0][2]).size());
        assertTrue(GlobalState.getInstance().bindMode);
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("Facebook"));
        assertEquals(guest.uid, GlobalState.getInstance().user.uid);
        assertTrue(GlobalState.getInstance().user.isQLUser());
    }

    // Logs a new guest in from the login page and accepts the bind prompt.
    private GBSDKUserModel guestAtBindPage() {
        // Precondition: the login page is showing, since the Guest button is tapped directly.
        logins.clear();
        activity.getWindow().getDecorView().findViewWithTag("Guest").performClick();
        waitFor(() -> logins.size() == 1);
        // Accepting the dialog that follows the guest login turns on bindMode and replaces the
        // login page, which removes the Guest button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(GlobalState.getInstance().bindMode);
        assertNull(activity.getWindow().getDecorView().findViewWithTag("Guest"));
        return (GBSDKUserModel) logins.get(0)[2];
    }

    @Test
    public void bindWithEachProviderBindsTheGuest() throws Exception {
        initSdk();
        int n = 0;
        for (String[] p : PROVIDERS) {
            // Reopened on each pass because the previous pass ended with a bind and a logout.
            showLoginPage();
            GBSDKUserModel guest = guestAtBindPage();
            assertTrue(guest.isQLUser());
            // Ids run 700 to 703 so each bind request can be matched to its provider.
            String id = String.valueOf(700 + n++);
            int toasts = ShadowToast.shownToastCount();
            signInWith(p[0], true, answer(p[0], id, p[0] + " Bound"));
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertFalse(GlobalState.getInstance().bindMode);
            assertEquals(id, portal.requests(p[2]).get(0).params.get(p[3]));
            // The bind request carries the guest's uid, so the provider account joins the existing
            // guest rather than a new user.
            assertEquals(guest.uid, portal.requests(p[2]).get(0).params.get("uid"));
            assertEquals(activity.getString(R.string.gb_gamebegin_user_bind_success), ShadowToast.getTextOfLatestToast());
            // The bound provider's button is gone, so the bind page closed on success.
            assertNull(activity.getWindow().getDecorView().findViewWithTag(p[0]));
            GBSDKUserModel bound = GlobalState.getInstance().user;
            assertEquals(guest.uid, bound.uid);
            assertEquals(p[0], bound.logintype);
            assertFalse(bound.isQLUser());
            assertEquals(p[0], AppUtil.loadUser(activity).logintype);
            // Binding never touches the provider's login path.
            assertTrue(portal.requests(p[1]).isEmpty());
            logout();
        }
    }

    @Test
    public void initOpensBindPageAndTellsItsListenerTheBind() {
        initSdk();
        String uid = loginAsGuest();
        final List<Boolean> bound = new ArrayList<Boolean>();
        // init, called while a guest is logged in, opens the bind page; its listener receives the
        // bind outcome through message().
        com.dorsator.sdk.ui.login.LoginManager.getInstance().init(activity, new GBSDKListener() {
            @Override
            public void message(boolean success) {
                bound.add(success);
            }
        });
        idle();
        signInWith("Line", true, answer("Line", "800", "Bound"));
        waitFor(() -> bound.size() == 1);
        assertTrue(bound.get(0));
        // PROVIDERS[2][2] is Line's bind path.
        assertEquals(uid, portal.requests(PROVIDERS[2][2]).get(0).params.get("uid"));
    }

    @Test
    public void logoutAfterProviderLoginClearsItsSession() throws Exception {
        initSdk();
        int n = 0;
        for (String[] p : PROVIDERS) {
            GBSDKUserModel user = loginWith(p, String.valueOf(900 + n++), "Out");
            assertNotNull(p[0], session(p[0]));
            // The sign-out request carries the token of the user who logged in.
            assertEquals(user.token, logout().params.get("token"));
            assertNull(p[0], session(p[0]));
            assertFalse(GBSDK.getInstance().isLogined());
            // Logout also removes the stored user.
            assertNull(AppUtil.loadUser(activity));
        }
    }

    @Test
    public void configPassesAppsFlyerAndTyrantDbKeysToTheirTrackers() throws Exception {
        // The calls list is static, so it is cleared first to make a size of 1 mean one call from
        // this init.
        com.c.a.b.calls.clear();
        // Config must be edited before initSdk, because the portal serves portalData when the SDK
        // loads its config.
        portalData.getJSONObject("config").put("AppsFlyer", new JSONObject().put("devKey", "AF-KEY"))
                .put("tyrantdb", new JSONObject().put("appId", "TDB-APP").put("channel", "TDB-CH"));
        initSdk();
        // Both trackers are set up off the main thread, so the test waits until both have received
        // their keys.
        waitFor(() -> "AF-KEY".equals(AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY))
                && com.c.a.b.calls.size() == 1);
        Object[] tdb = com.c.a.b.calls.get(0);
        assertEquals(activity, tdb[0]);
        assertEquals("TDB-APP", tdb[1]);
        assertEquals("TDB-CH", tdb[2]);
    }
}
