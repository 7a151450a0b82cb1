/*
 * Drives the login screens through their views in the test activity and checks what reaches the
 * game listener, the portal's request logs and saved preferences. Each test records the last login
 * result in ok and user through game. Helpers fill two text fields, click and then run the main
 * looper, find views by id or by tag, and walk tables of bad input in which each entry must raise
 * a set toast without sending a request.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.net.ApiPaths.AccountAction;
import com.dorsator.sdk.ui.login.RegisterPage;
import com.dorsator.sdk.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The login page, guest and own-account login, registration, e-mail code flows. */
public class LoginPageTest extends SdkTest {
    /**
     * Portal paths whose request logs show whether an input got past the page's own checks.
     */
    private static final String SIGN_IN = "/sdk/sign-inApi.api", REGISTER = "/sdk/sign-registerApi.api",
            SEND = "/sdk/sign-sendEmailVerify.api", RESET = "/sdk/sign-forgetPswAlterByEmail.api",
            EMAIL_REGISTER = "/sdk/sign-emailRegister.api";
    /**
     * Boxed so that it stays null until the game hears a login result.
     */
    private Boolean ok;
    private GBSDKUserModel user;
    /**
     * Both login callbacks record into ok and user, so tests need not know which of the two the
     * SDK calls.
     */
    private final GBSDKListener game = new GBSDKListener() {
        @Override
        public void login(boolean success, String message, GBSDKUserModel u) {
            ok = success;
            user = u;
        }

        @Override
        public void login(boolean success, String message, GBSDKUserModel u, boolean isNew) {
            login(success, message, u);
        }
    };

    @Test
    public void loginWaitsForConfigThenShowsOneButtonPerLoginEntry() {
        // Asked before init, the page waits: no button exists until the config has loaded.
        GBSDK.getInstance().login(activity, game);
        idle();
        assertNull(v(R.id.gb_login_id1_btn));
        initSdk();
        waitFor(() -> v(R.id.gb_login_id1_btn) != null);
        // Default config order; each entry gets a button tagged with its key and showing its icon,
        // and the first four rows also show a title, the guest one taken from a string resource.
        String[] keys = {"Guest", "GameBegin", "Facebook", "GooglePlay", "Line", "Twitter"};
        int[] icons = {R.drawable.gb_login_guest, R.drawable.gb_login_gamebegin, R.drawable.gb_login_facebook,
                R.drawable.gb_login_googleplay, R.drawable.gb_login_line, R.drawable.gb_login_twitter};
        int[] buttons = {R.id.gb_login_id1_btn, R.id.gb_login_id2_btn, R.id.gb_login_id3_btn, R.id.gb_login_id4_btn,
                R.id.gb_login_id5_btn, R.id.gb_login_id6_btn, R.id.gb_login_id7_btn};
        int[] titles = {R.id.gb_login_id1_title, R.id.gb_login_id2_title, R.id.gb_login_id3_title, R.id.gb_login_id4_title};
        for (int i = 0; i < keys.length; i++) {
            ImageButton button = (ImageButton) v(buttons[i]);
            assertEquals(keys[i], button.getTag());
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
            if (i < 4) {
                assertEquals(i == 0 ? activity.getString(R.string.gb_login_guest) : keys[i], text(titles[i]));
            }
        }
        // Six entries leave the seventh button hidden; the close button is hidden because this
        // login was not opened as closable.
        assertEquals(View.GONE, v(R.id.gb_login_id7_btn).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.gb_login_seperate_line).getVisibility());
        assertEquals(View.GONE, v(R.id.gb_login_close).getVisibility());
    }

    @Test
    public void closableLoginWithShortListHidesExtraRowsAndCloses() throws Exception {
        // With two entries, the rows of buttons three and four are hidden as a whole, through
        // their parent views.
        portalData.getJSONObject("config").put("loginList", new JSONArray().put("GameBegin").put("Guest"));
        initSdk();
        // Opened with true, the page can be closed by its close button, which removes it without
        // signing anyone in.
        GBSDK.getInstance().login(activity, true, game);
        assertEquals("GameBegin", v(R.id.gb_login_id1_btn).getTag());
        assertEquals("Guest", v(R.id.gb_login_id2_btn).getTag());
        assertEquals(View.GONE, ((View) v(R.id.gb_login_id3_btn).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) v(R.id.gb_login_id4_btn).getParent()).getVisibility());
        for (int id : new int[] {R.id.gb_login_id5_btn, R.id.gb_login_id6_btn, R.id.gb_login_id7_btn, R.id.gb_login_seperate_line}) {
            assertEquals(View.GONE, v(id).getVisibility());
        }
        click(R.id.gb_login_close);
        assertNull(v(R.id.gb_login_id1_btn));
        assertFalse(GBSDK.getInstance().isLogined());
    }

    @Test
    public void guestButtonSignsInSavesUserAndTellsTheGame() {
        showLogin();
        // Guest login needs no input; the sign-in completes asynchronously, so the test waits for
        // the callback.
        tag("Guest").performClick();
        waitFor(() -> user != null);
        assertTrue(ok);
        assertEquals("100001", user.uid); // the first uid the stand-in issues
        assertTrue(user.isQLUser());
        assertTrue(GBSDK.getInstance().isLogined());
        // The user is saved to preferences with the same uid and token that the game received.
        GBSDKUserModel saved = AppUtil.loadUser(activity);
        assertEquals(user.uid, saved.uid);
        assertEquals(user.token, saved.token);
        // A successful login closes the page.
        assertNull(v(R.id.gb_login_id1_btn));
    }

    @Test
    public void ownAccountLoginChecksInputSignsInAndRemembersCredentials() throws Exception {
        // Thirty characters passes this page, while registration refuses names over 20.
        String player = "player".repeat(5); // 30 characters, the longest name allowed
        JSONObject account = portal.addAccount(player, "secret1");
        openOwnAccountLogin();
        int name = R.id.gb_login_username, psd = R.id.gb_login_psd, login = R.id.gb_gamebegin_login_btn;
        // Each row is refused on the page before any request: empty name, names of 2 and 31
        // characters, empty password, passwords of 5 and 21 characters, while the 30-character
        // name and 20-character password below reach the portal.
        refuse(login, name, psd, R.string.gb_login_name_no_empty, "", "secret1",
                R.string.gb_login_name_wrong_length, "ab", "secret1",
                R.string.gb_login_name_wrong_length, "a".repeat(31), "secret1",
                R.string.gb_login_psd_no_empty, "player1", "",
                R.string.gb_login_login_wrong_psd, "player1", "12345",
                R.string.gb_login_login_wrong_psd, "player1", "a".repeat(21));
        assertTrue(portal.requests(SIGN_IN).isEmpty());
        // Twenty characters passes the page's check, so the wrong password is caught by the portal
        // and reported in a toast.
        fill(name, player, psd, "w".repeat(20));
        click(login);
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(GBSDK.getInstance().isLogined());
        fill(name, player, psd, "secret1");
        click(login);
        waitFor(() -> user != null);
        assertTrue(ok);
        assertEquals(account.getString("uid"), user.uid);
        assertTrue(GBSDK.getInstance().isLogined());
        // The page closes on success.
        assertNull(v(R.id.gb_login_username));
        // After logout, reopening the own-account page shows the saved name and password already
        // filled in.
        GBSDK.getInstance().logout(activity);
        GBSDK.getInstance().login(activity, game);
        tag("GameBegin").performClick();
        assertEquals(player, text(name));
        assertEquals("secret1", text(psd));
    }

    @Test
    public void registerFromLoginPageChecksPolicyAndLengthsThenSignsIn() {
        openOwnAccountLogin();
        click(R.id.gb_gamebegin_register_btn);
        int name = R.id.gb_register_username, psd = R.id.gb_register_psd, register = R.id.gb_register_btn;
        // The policy box starts ticked: one click hides its tick mark and makes registration
        // refuse with the policy toast.
        click(R.id.gb_register_check_box);
        assertEquals(View.INVISIBLE, v(R.id.gb_register_check_box_yes).getVisibility());
        refuse(register, name, psd, R.string.gb_login_gamebegin_privacy_policy_check_text, "newbie", "secret1");
        click(R.id.gb_register_check_box);
        assertEquals(View.VISIBLE, v(R.id.gb_register_check_box_yes).getVisibility());
        // With the box ticked again, the same checks as login run, except that names over 20
        // characters are refused.
        refuse(register, name, psd, R.string.gb_login_name_no_empty, "", "secret1",
                R.string.gb_login_name_wrong_length, "ab", "secret1",
                R.string.gb_login_name_wrong_length, "a".repeat(21), "secret1",
                R.string.gb_login_psd_no_empty, "newbie", "",
                R.string.gb_login_login_wrong_psd, "newbie", "a".repeat(21));
        assertTrue(portal.requests(REGISTER).isEmpty());
        String newbie = "n".repeat(20); // the longest name allowed here
        fill(name, newbie, psd, "secret1");
        click(register);
        waitFor(() -> user != null);
        assertTrue(ok);
        assertEquals(newbie, user.userName);
        // The register request carries the password as typed.
        assertEquals("secret1", portal.requests(REGISTER).get(0).params.get("password"));
        assertTrue(GBSDK.getInstance().isLogined());
        // Success closes both the register page and the own-account page beneath it.
        assertNull(v(R.id.gb_register_username));
        assertNull(v(R.id.gb_login_username));
    }

    @Test
    public void emailRegistrationRefusesBadEmailThenVerifiesCodeAndRegisters() {
        initSdk();
        // nothing in the SDK opens this page for RigisterEmail, so it is opened as LoginPage opens its ResetPsd twin
        new RegisterPage().show(activity, game, AccountAction.RigisterEmail);
        // An address without a top-level domain is refused before any code is sent.
        refuse(R.id.gb_rigister_get_verifycode_btn, R.id.gb_register_email, R.id.gb_register_verifycode,
                R.string.gb_login_retrieve_input_cerrect_email, "new@example", "");
        click(R.id.gb_register_check_box); // terms unticked: the code is not verified
        refuse(R.id.gb_register_code_verify_btn, R.id.gb_register_email, R.id.gb_register_verifycode,
                R.string.gb_login_gamebegin_privacy_policy_check_text, "new@example.com", "123456");
        click(R.id.gb_register_check_box);
        // None of the refused attempts sent a code.
        assertTrue(portal.requests(SEND).isEmpty());
        emailCode("new@example.com");
        setPassword("newpass1");
        waitFor(() -> user != null);
        assertTrue(ok);
        assertEquals("new@example.com", user.userName);
        // The send request carries type "4" for this flow, and registration sends the password set
        // on the last page.
        assertEquals("4", portal.requests(SEND).get(0).params.get("type"));
        assertEquals("newpass1", portal.requests(EMAIL_REGISTER).get(0).params.get("password"));
        // The e-mail page closes after registering.
        assertNull(v(R.id.gb_register_email));
    }

    @Test
    public void passwordResetByEmailCodeReopensOwnAccountLogin() throws Exception {
        portal.addAccount("me@example.com", "oldpass1");
        openOwnAccountLogin();
        // The retrieve-password button opens the e-mail page used for resetting.
        click(R.id.gb_gamebegin_retrieve_psd_btn);
        emailCode("me@example.com");
        // A password and repeat that differ are refused before any reset request.
        refuse(R.id.gb_gregister_sign_up, R.id.gb_register_psd, R.id.gb_register_repeat_psd,
                R.string.gb_login_gamebegin_register_psd_not_same, "newpass1", "newpass2");
        assertTrue(portal.requests(RESET).isEmpty());
        setPassword("newpass1");
        // Success closes the password and e-mail pages and leaves the own-account login on top.
        waitFor(() -> v(R.id.gb_register_repeat_psd) == null);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertNull(v(R.id.gb_register_email));
        // The new password now signs in on the page that is back on top.
        fill(R.id.gb_login_username, "me@example.com", R.id.gb_login_psd, "newpass1");
        click(R.id.gb_gamebegin_login_btn);
        waitFor(() -> user != null);
        assertTrue(ok);
        assertEquals("me@example.com", user.userName);
    }

    /**
     * The config must load first, else the page shows no buttons, as the first test shows.
     */
    private void showLogin() {
        initSdk();
        GBSDK.getInstance().login(activity, game);
        assertNotNull(v(R.id.gb_login_id1_btn));
    }

    /**
     * Goes through the own-account entry's button, found by its tag.
     */
    private void openOwnAccountLogin() {
        showLogin();
        tag("GameBegin").performClick();
        assertNotNull(v(R.id.gb_login_username));
    }

    // Sends the code (countdown shown instead of the button), verifies it, waits for the password page.
    private void emailCode(String email) {
        fill(R.id.gb_register_email, email, R.id.gb_register_verifycode, "");
        click(R.id.gb_rigister_get_verifycode_btn);
        waitFor(() -> v(R.id.gb_send_verifycode_text).getVisibility() == View.VISIBLE);
        // The countdown starts at 59 right after sending, appended to the resend text.
        assertEquals(activity.getString(R.string.gb_login_gamebegin_resend_verifycode) + "(59)", text(R.id.gb_send_verifycode_text));
        assertEquals(View.GONE, v(R.id.gb_rigister_get_verifycode_btn).getVisibility());
        // The code is read from the portal's record of the last code sent to that address.
        fill(R.id.gb_register_email, email, R.id.gb_register_verifycode, portal.lastCode(email));
        click(R.id.gb_register_code_verify_btn);
        waitFor(() -> v(R.id.gb_register_repeat_psd) != null);
    }

    /**
     * Enters the same password twice on the password page; this finishes e-mail registration and
     * also a password reset.
     */
    private void setPassword(String password) {
        fill(R.id.gb_register_psd, password, R.id.gb_register_repeat_psd, password);
        click(R.id.gb_gregister_sign_up);
    }

    // cases: (toast string id, first field, second field)...; each is refused with its toast
    private void refuse(int button, int first, int second, Object... cases) {
        // Steps by three through the flat case list, so its length must be a multiple of three.
        for (int i = 0; i < cases.length; i += 3) {
            fill(first, (String) cases[i + 1], second, (String) cases[i + 2]);
            click(button);
            assertEquals(activity.getString((Integer) cases[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    private void fill(int first, String a, int second, String b) {
        ((TextView) v(first)).setText(a);
        ((TextView) v(second)).setText(b);
    }

    /**
     * Runs queued main-thread work so that the click's effects are visible to the next check.
     */
    private void click(int id) {
        v(id).performClick();
        idle();
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    /**
     * Searches the whole window, since entry buttons are found by the tag holding their login key.
     */
    private View tag(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }
}
