/*
 * Drives the SDK's session flows against the portal server: resuming a saved user at login,
 * logout, the user centre panel, manager login as another account, and binding a guest account to
 * an email. Each test seeds portal data, calls initSdk, then works the UI through GBSDK calls and
 * clicks on views found by id or tag. It then waits on the portal requests, the saved user and the
 * listener callbacks that the flow produces. The shared listener game records each login and
 * logout in lists that waitFor polls while the callbacks add to them.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionTest extends SdkTest {
    /**
     * Each user handed to a successful login callback, in order; tests count these to know how
     * many logins have completed.
     */
    private final List<GBSDKUserModel> logins = new CopyOnWriteArrayList<GBSDKUserModel>();
    private final List<Boolean> logouts = new CopyOnWriteArrayList<Boolean>();
    /**
     * Shared by every test; a failed login callback fails the test right away, with the portal's
     * message as the failure text.
     */
    private final GBSDKListener game = new GBSDKListener() {
        @Override
        public void login(boolean success, String message, GBSDKUserModel user) {
            assertTrue(message, success);
            logins.add(user);
        }

        @Override
        public void logout(boolean success) {
            logouts.add(success);
        }
    };

    @Test
    public void autoLoginResumesSavedUserThenBannerGoesAndBulletinOpensOnce() throws Exception {
        // A bulletin page is set in the config as a relative path; the test later expects it
        // loaded with portal.host in front.
        portalData.getJSONObject("config").put("bulletinUrl", "/notice.html");
        // The user is saved before initSdk and login, so login finds it and resumes that session
        // without showing the login page.
        GBSDKUserModel saved = save("alice");
        initSdk();
        GBSDK.getInstance().login(activity, game);
        waitFor(() -> logins.size() == 1);
        assertEquals(saved.uid, logins.get(0).uid);
        // The first sign-token request carries the stored uid and token, which shows that the
        // resume used the saved credentials.
        Map<String, String> sent = portal.requests("/sdk/sign-token.api").get(0).params;
        assertEquals(saved.uid, sent.get("uid"));
        assertEquals(saved.token, sent.get("token"));
        assertNull(view(R.id.gb_login_id1_btn));
        assertTrue(GBSDK.getInstance().isLogined());
        assertEquals("alice logged in", ((TextView) view(R.id.gb_login_success_banner_text)).getText().toString());
        // Timing on the main looper's clock: after 1000 ms the bulletin is open while the banner
        // is still up; after 2000 ms more (3000 ms in all) the banner is gone.
        later(1000);
        assertEquals(System.getProperty("portal.host") + "/notice.html", url(R.id.gb_tips_webview));
        later(2000);
        assertNull(view(R.id.gb_login_success_banner_linearlayout));
        click(R.id.btn_tips_webview_close);

        // Saving a bad token makes the next resume fail on the portal, so login falls back to
        // showing the login page.
        saved.token = "stale";
        AppUtil.saveUser(activity, saved);
        // a closable page shown after the failed resume and closed: the next login runs again
        GBSDK.getInstance().login(activity, true, game);
        waitFor(() -> view(R.id.gb_login_id1_btn) != null);
        click(R.id.gb_login_close);
        assertNull(view(R.id.gb_login_id1_btn));
        GBSDK.getInstance().login(activity, game);
        waitFor(() -> view(R.id.gb_login_id1_btn) != null);
        // sign-token request 0 came from the first login, 1 from the stale resume and 2 from this
        // login, so closing the page let the resume run again with the stored token.
        assertEquals("stale", portal.requests("/sdk/sign-token.api").get(2).params.get("token"));
        // The failed resumes made no login callback; only the first session has been reported.
        assertEquals(1, logins.size());
        clickTag("Guest");
        waitFor(() -> logins.size() == 2);
        // A further second passes and no bulletin webview appears, so the bulletin opened only
        // after the first login of this run.
        later(1000);
        assertNull(view(R.id.gb_tips_webview));
    }

    @Test
    public void logoutTellsPortalClearsUserAndTellsListeners() throws Exception {
        initSdk();
        // The listener registered here receives the result of logout(activity), which takes no
        // listener of its own.
        GBSDK.getInstance().setLogoutLister(game);
        GBSDKUserModel bob = signIn("bob");
        GBSDK.getInstance().logout(activity);
        // Bob's logout is sign-out request 0; carol's below is request 1.
        assertLoggedOut(bob, 0);
        waitFor(() -> logouts.size() == 1);
        assertTrue(logouts.get(0));

        final List<Boolean> own = new CopyOnWriteArrayList<Boolean>();
        GBSDKUserModel carol = signIn("carol");
        // A listener passed to logout directly gets the result itself.
        GBSDK.getInstance().logout(activity, new GBSDKListener() {
            @Override
            public void logout(boolean success) {
                own.add(success);
            }
        });
        assertLoggedOut(carol, 1);
        waitFor(() -> own.size() == 1);
        assertTrue(own.get(0));
    }

    @Test
    public void userCentreOpensPanelAndPagesAndLogsOutWithListener() throws Exception {
        initSdk();
        GBSDKUserModel dave = signIn("dave");
        // Called without a listener, so the logout button stays hidden. Bind is hidden for this
        // saved GameBegin user, and manager login is hidden because no testUsers are configured.
        GBSDK.getInstance().userInfo(activity);
        assertEquals(View.GONE, view(R.id.gb_userinfo_logout).getVisibility());
        assertEquals(View.GONE, view(R.id.gb_user_bind).getVisibility());
        assertEquals(View.GONE, view(R.id.gb_manager_login).getVisibility());
        click(R.id.gb_userinfo_security);
        // The security item opens sign-in.html on the portal with the user's uid in the query.
        assertTrue(url(R.id.gbwebview).startsWith(System.getProperty("portal.host") + "/sdk/sign-in.html?"));
        assertTrue(url(R.id.gbwebview).contains("uid=" + dave.uid));
        click(R.id.btn_webview_close);
        click(R.id.gb_userinfo_feedback);
        assertTrue(url(R.id.gbwebview).startsWith(System.getProperty("portal.host") + "/sdk/prepare.html?"));
        click(R.id.btn_webview_close);
        click(R.id.gb_userinfo_close);
        assertNull(view(R.id.gb_userinfo_id));

        // The overload taking a container still puts the panel into the activity's window, where
        // view() finds it by id.
        GBSDK.getInstance().userInfo(activity, new FrameLayout(activity));
        assertNotNull(view(R.id.gb_userinfo_id));
        click(R.id.gb_userinfo_close);
        // With a listener, the panel shows a logout button; clicking it logs out, reports to game
        // and closes the panel.
        GBSDK.getInstance().userInfo(activity, game);
        assertEquals(View.VISIBLE, view(R.id.gb_userinfo_logout).getVisibility());
        click(R.id.gb_userinfo_logout);
        assertLoggedOut(dave, 0);
        waitFor(() -> logouts.size() == 1 && view(R.id.gb_userinfo_id) == null);
    }

    @Test
    public void userCentreManagerLoginLoadsTestUsersChosenSession() throws Exception {
        // Erin is the account to switch to. Frank is the saved user, and listing his uid in
        // testUsers is what shows the manager login field.
        JSONObject other = portal.addAccount("erin", "secret1");
        GBSDKUserModel frank = save("frank");
        portalData.getJSONObject("config").put("testUsers", new JSONArray().put(frank.uid));
        initSdk();
        GBSDK.getInstance().login(activity, game);
        waitFor(() -> GBSDK.getInstance().isLogined());
        GBSDK.getInstance().userInfo(activity);
        assertEquals(View.VISIBLE, view(R.id.gb_manager_login).getVisibility());
        click(R.id.gb_manager_login_btn);
        // An empty uid field only raises this toast; no adminLogin request is sent.
        assertEquals("请输入用户uid", ShadowToast.getTextOfLatestToast());
        assertTrue(portal.requests("/sdk/sign-adminLoginApi.api").isEmpty());
        type(R.id.gb_manager_login_edit, other.getString("uid"));
        click(R.id.gb_manager_login_btn);
        // Success replaces the saved user with erin's uid and token, while the request itself
        // carried frank's uid, the logged-in manager.
        waitFor(() -> other.getString("uid").equals(AppUtil.loadUser(activity).uid));
        assertEquals(other.getString("token"), AppUtil.loadUser(activity).token);
        assertEquals(frank.uid, portal.requests("/sdk/sign-adminLoginApi.api").get(0).params.get("uid"));
    }

    @Test
    public void bindingGuestByEmailFromPromptOrUserCentreKeepsBoundUser() throws Exception {
        initSdk();
        GBSDK.getInstance().login(activity, game);
        waitFor(() -> view(R.id.gb_login_id1_btn) != null);
        clickTag("Guest");
        waitFor(() -> logins.size() == 1);
        String guestUid = logins.get(0).uid;
        // A guest login raises an alert; its positive button opens the bind page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertBindPage();
        click(R.id.gb_login_close);
        assertNull(view(R.id.gb_login_id1_btn));
        // For a guest, the user centre shows the bind entry, which opens the same bind page.
        GBSDK.getInstance().userInfo(activity);
        assertEquals(View.VISIBLE, view(R.id.gb_user_bind).getVisibility());
        click(R.id.gb_user_bind);
        assertBindPage();

        String email = "gina@example.com";
        clickTag("GameBegin");
        type(R.id.gb_register_email, email);
        click(R.id.gb_rigister_get_verifycode_btn);
        waitFor(() -> view(R.id.gb_send_verifycode_text).getVisibility() == View.VISIBLE);
        // The code typed is the last one the portal issued for this email.
        type(R.id.gb_register_verifycode, portal.lastCode(email));
        click(R.id.gb_register_code_verify_btn);
        waitFor(() -> view(R.id.gb_register_psd) != null);
        type(R.id.gb_register_psd, "secret9");
        type(R.id.gb_register_repeat_psd, "secret9");
        click(R.id.gb_gregister_sign_up);
        waitFor(() -> "Account bound.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(email, portal.requests("/sdk/sign-bindByEmail.api").get(0).params.get("account"));
        // Binding keeps the guest's uid in both the saved user and GlobalState, and only the user
        // name becomes the email.
        GBSDKUserModel kept = AppUtil.loadUser(activity);
        assertEquals(guestUid, kept.uid);
        assertEquals(email, kept.userName);
        assertFalse(kept.isQLUser());
        assertEquals(guestUid, GlobalState.getInstance().user.uid);
        // A finished bind closes both the bind page and the user centre.
        waitFor(() -> view(R.id.gb_login_id1_btn) == null && view(R.id.gb_userinfo_id) == null);
    }

    /**
     * The bind page is the login page with the bind title, no Guest option and a visible close
     * button.
     */
    private void assertBindPage() {
        assertEquals(activity.getString(R.string.gb_gamebegin_bind_type),
                ((TextView) view(R.id.gb_login_with_text)).getText().toString());
        assertNull(activity.getWindow().getDecorView().findViewWithTag("Guest"));
        assertEquals(View.VISIBLE, view(R.id.gb_login_close).getVisibility());
    }

    /**
     * The local state is checked as soon as logout returns; the portal request may arrive later,
     * so it is waited for. request is the index of this logout among all sign-out requests in the
     * test.
     */
    private void assertLoggedOut(GBSDKUserModel user, int request) {
        assertFalse(GBSDK.getInstance().isLogined());
        assertNull(AppUtil.loadUser(activity));
        waitFor(() -> portal.requests("/sdk/sign-out.api").size() > request);
        Map<String, String> sent = portal.requests("/sdk/sign-out.api").get(request).params;
        assertEquals(user.uid, sent.get("uid"));
        assertEquals(user.token, sent.get("token"));
    }

    // An account on the portal, saved as the last user the way a login saves it.
    private GBSDKUserModel save(String name) throws Exception {
        // addAccount returns the portal's JSON for the new account, which holds its uid and token.
        JSONObject data = portal.addAccount(name, "secret1");
        GBSDKUserModel user = new GBSDKUserModel();
        user.uid = data.getString("uid");
        user.token = data.getString("token");
        user.userName = name;
        // GameBegin marks a non-guest account; the user centre therefore hides the bind entry for
        // users saved here.
        user.logintype = "GameBegin";
        AppUtil.saveUser(activity, user);
        return user;
    }

    /**
     * A login with the saved user resumes it without any UI, so the test only waits for isLogined.
     */
    private GBSDKUserModel signIn(String name) throws Exception {
        GBSDKUserModel user = save(name);
        GBSDK.getInstance().login(activity, game);
        waitFor(() -> GBSDK.getInstance().isLogined());
        return user;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void clickTag(String tag) {
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        idle();
    }

    /**
     * Unlike click, setting text runs no idle, since nothing is posted by it.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * The last URL given to that WebView, as recorded by Robolectric's shadow.
     */
    private String url(int id) {
        return shadowOf((WebView) view(id)).getLastLoadedUrl();
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that come due, which lets the
     * tests check delayed banners and pages.
     */
    private void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
