/*
 * Checks two things against the portal server. First, lifecycle, tracking and report calls each
 * produce a stats request with their values and the user's uid. Second, the floating menu: where
 * it is placed, how its items open, how it hides, and how it marks items as new. menu() seeds the
 * portal's menu and the button position in the config before initSdk. Views are found by walking
 * the window's view tree, and a view counts as new when its text ends with MARK. poll advances the
 * main looper clock to each customerLastTime request and checks the mark the reply leaves.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorsator.sdk.model.GlobalState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import portal.PortalServer;

public class TrackingFloatingTest extends SdkTest {
    /**
     * The suffix a new item or button carries: a space and a filled circle.
     */
    private static final String MARK = " \u25cf";

    @Test
    public void trackingCallsReachStatsWithValues() throws Exception {
        initSdk();
        GBSDK sdk = GBSDK.getInstance();
        sdk.onStart(activity);
        sdk.onResume(activity);
        sdk.onPause(activity);
        sdk.onStop(activity);
        sdk.onDestroy(activity);
        for (String event : new String[]{"onStart", "onResume", "onPause", "onStop", "onDestroy"}) {
            // Lifecycle events sent before login carry no uid.
            assertNull(stat(event, "event", event).get("uid"));
        }
        String uid = loginAsGuest();
        sdk.track("t1");
        sdk.track("t2", "v2");
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("k3", "v3");
        sdk.track("t3", info);
        HashMap<String, String> role = new HashMap<String, String>();
        role.put(GBSDKConstant.ROLE_ID, "r9");
        // roleInfo and serverInfo both send a reportInfo event, told apart by their keys.
        sdk.roleInfo(role);
        HashMap<String, String> server = new HashMap<String, String>();
        server.put(GBSDKConstant.SERVER_ID, "s1");
        sdk.serverInfo(server);
        sdk.scene("town");
        sdk.level("7");
        sdk.startResDownload();
        sdk.endResDownload();
        sdk.startGuide();
        sdk.endGuide();
        sdk.startUpdate();
        sdk.endUpdate();
        sdk.startLoading();
        sdk.endLoading();
        assertEquals(uid, stat("track", "param", "t1").get("uid"));
        assertEquals("v2", stat("track", "param", "t2").get("value"));
        assertEquals("v3", stat("track", "param", "t3").get("k3"));
        assertEquals(uid, stat("reportInfo", GBSDKConstant.ROLE_ID, "r9").get("uid"));
        stat("reportInfo", GBSDKConstant.SERVER_ID, "s1");
        stat("setScene", "scene", "town");
        stat("setLevel", "level", "7");
        for (String event : new String[]{"startResDownload", "endResDownload", "startGuide", "endGuide",
                "startUpdate", "endUpdate", "startLoading", "endLoading"}) {
            assertEquals(uid, stat(event, "event", event).get("uid"));
        }

    }

    @Test
    public void floatingMenuShowsAtConfigPositionOpensItemsMovesHidesAndMarksNewUntilOpened() throws Exception {
        menu(false);
        initSdk();
        loginAsGuest();
        TextView button = waitText("GB");
        View panel = (View) button.getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The config's menuView x=30, y=40 becomes the panel's left and top margins.
        assertPosition(panel, 30, 40);
        assertTrue(isNew(button));
        TextView news = text("News");
        // Item rows stay hidden until the button is clicked.
        assertEquals(View.GONE, ((View) news.getParent()).getVisibility());

        button.performClick();
        assertEquals(View.VISIBLE, ((View) news.getParent()).getVisibility());
        assertTrue(isNew(news) && isNew(text("Help")));
        // Opening an item loads its href and hides the panel until the page closes. Only that item
        // loses its mark; the button keeps its mark while any item is still unseen.
        news.performClick();
        assertEquals(System.getProperty("portal.host") + "/news.html", shadowOf(last(webViews())).getLastLoadedUrl());
        assertEquals(View.GONE, panel.getVisibility());
        closeWebView();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(isNew(text("News")));
        assertTrue(isNew(text("Help")) && isNew(button));
        text("Help").performClick();
        closeWebView();
        assertFalse(isNew(text("Help")) || isNew(button));

        // floatingButton moves the panel; after a hide, calling it again shows the panel at the
        // new place.
        GBSDK.getInstance().floatingButton(100, 200);
        assertPosition(panel, 100, 200);
        GBSDK.getInstance().hideFloatingButton();
        assertEquals(View.GONE, panel.getVisibility());
        GBSDK.getInstance().floatingButton(5, 6);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertPosition(panel, 5, 6);
    }

    @Test
    public void openedItemStaysSeenOnNextLoginUntilItsTimeChangesAndLogoutRemovesButton() throws Exception {
        menu(false);
        initSdk();
        GBSDK.getInstance().setLogoutLister(new GBSDKListener() { });
        loginAsGuest();
        waitText("GB").performClick();
        text("News").performClick();
        closeWebView();
        text("Help").performClick();
        closeWebView();
        GBSDK.getInstance().logout(activity);
        // Logout removes the floating button from the window.
        waitFor(() -> find("GB") == null);

        // Help's time goes from "1" to "2"; on the next login Help and the button are new again
        // while News stays seen, so the seen state follows each item's time.
        portalData.getJSONObject("menu").getJSONArray("menu").getJSONObject(1).put("time", "2");
        loginAsGuest();
        TextView button = waitText("GB");
        assertFalse(isNew(text("News")));
        assertTrue(isNew(text("Help")) && isNew(button));
    }

    @Test
    public void configHideFloatBtnKeepsFloatingButtonHidden() throws Exception {
        menu(false);
        // With isHideFloatBtn the panel stays GONE even after floatingButton is called.
        portalData.getJSONObject("config").put("isHideFloatBtn", 1);
        initSdk();
        loginAsGuest();
        TextView button = waitText("GB");
        GBSDK.getInstance().floatingButton(1, 1);
        assertEquals(View.GONE, ((View) button.getParent()).getVisibility());
    }

    @Test
    public void newCustomerReplyMarksButtonAndUserCentreUntilFeedbackOpensIt() throws Exception {
        menu(true);
        // With this setting and lastTms "0", poll's first request comes at 10 ms and each later
        // one 60000 ms apart.
        portalData.getJSONObject("config").put("updateCustomerTime", "1");
        portalData.put("lastTms", "0");
        initSdk();
        loginAsGuest();
        TextView button = waitText("GB");
        button.performClick();
        text("News").performClick();
        closeWebView();
        button.performClick();
        text("Feedback").performClick();
        closeWebView();
        poll("0", false);

        // A newer lastTms marks the button and the Feedback item and shows the user centre's
        // remind icon.
        poll("1700000100", true);
        assertTrue(isNew(button) && isNew(text("Feedback")));
        GBSDK.getInstance().userInfo(activity);
        View remind = activity.findViewById(R.id.gb_userinfo_remind_icon);
        assertEquals(View.VISIBLE, remind.getVisibility());
        // Opening feedback from the user centre hides the icon, opens exactly one page at the
        // feedback href, and clears the button's mark once the page closes.
        activity.findViewById(R.id.gb_userinfo_feedback).performClick();
        assertEquals(View.GONE, remind.getVisibility());
        assertEquals(1, webViews().size());
        assertEquals(System.getProperty("portal.host") + "/feedback.html", shadowOf(webViews().get(0)).getLastLoadedUrl());
        closeWebView();
        assertTrue(webViews().isEmpty());
        assertFalse(isNew(button));
        activity.findViewById(R.id.gb_userinfo_close).performClick();
        idle();

        // Replies of "0", the same tms, or an older tms leave no mark; only a tms greater than the
        // last one seen marks again.
        poll("0", false);
        poll("1700000100", false);
        poll("1700000050", false);
        GBSDK.getInstance().userInfo(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.gb_userinfo_remind_icon).getVisibility());

        // A newer tms marks again; opening Feedback from the menu clears it, and later polls with
        // the same value do not bring it back.
        poll("1700000200", true);
        button.performClick();
        text("Feedback").performClick();
        closeWebView();
        assertFalse(isNew(button));
        poll("0", false);
        poll("1700000200", false);
    }

    // The menu of the portal stand-in and the floating button's place in the config.
    private void menu(boolean feedback) throws Exception {
        // The second item is Feedback or Help, chosen by feedback; the margins in view are all
        // zero.
        JSONArray items = new JSONArray().put(item("news", "News"))
                .put(feedback ? item("feedback", "Feedback") : item("help", "Help"));
        portalData.put("menu", new JSONObject().put("show", true).put("menu", items)
                .put("view", new JSONObject().put("margin", new JSONArray().put("0").put("0").put("0").put("0"))));
        portalData.getJSONObject("config").put("menuView", new JSONObject().put("x", 30).put("y", 40));
    }

    private static JSONObject item(String key, String title) throws Exception {
        // icon and href are derived from key, and time starts at "1" for every item.
        return new JSONObject().put("key", key).put("title", title).put("icon", "/" + key + ".png")
                .put("href", "/" + key + ".html").put("time", "1");
    }

    // The stats request of this event with key = value; waits for it.
    private Map<String, String> stat(String event, String key, String value) {
        // The loop does not break, so the last matching request wins; waitFor keeps scanning until
        // one has arrived.
        final Map<String, String>[] found = new Map[1];
        waitFor(() -> {
            for (PortalServer.Request r : portal.requests("/sdk/stats.api")) {
                if (event.equals(r.params.get("event")) && value.equals(r.params.get(key))) {
                    found[0] = r.params;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    // Advances the clock to the next customerLastTime poll, answered with tms.
    private void poll(String tms, boolean marks) throws Exception {
        portalData.put("lastTms", tms);
        int before = portal.requests("/sdk/service-customerLastTime.api").size();
        // The first poll is reached after 10 ms and every later one after 60000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(before == 0 ? 10 : 60000));
        waitFor(() -> tms.equals(GlobalState.getInstance().lastTms));
        // A short real-time pause, then idle, lets work that follows the GlobalState update reach
        // the button's text before the checks.
        Thread.sleep(100);
        idle();
        // Exactly one new request per poll; tms is used as the assertion message.
        assertEquals(before + 1, portal.requests("/sdk/service-customerLastTime.api").size());
        assertEquals(tms, marks, GlobalState.getInstance().hasNewTms);
        assertEquals(tms, marks, isNew(text("GB")));
    }

    private void closeWebView() {
        // The last close button in drawing order belongs to the page opened most recently.
        last(views(View.class, R.id.btn_webview_close)).performClick();
        idle();
    }

    private static void assertPosition(View panel, int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        assertEquals(x, params.leftMargin);
        assertEquals(y, params.topMargin);
    }

    private static boolean isNew(TextView view) {
        return view.getText().toString().endsWith(MARK);
    }

    private TextView waitText(String text) {
        waitFor(() -> find(text) != null);
        return find(text);
    }

    private TextView text(String text) {
        TextView view = find(text);
        assertNotNull(text, view);
        return view;
    }

    // A TextView showing text, with or without the new mark.
    private TextView find(String text) {
        // id 0 accepts any id; the first match in traversal order is returned.
        for (TextView view : views(TextView.class, 0)) {
            String shown = view.getText().toString();
            if (shown.equals(text) || shown.equals(text + MARK)) {
                return view;
            }
        }
        return null;
    }

    private List<WebView> webViews() {
        return views(WebView.class, 0);
    }

    /**
     * Throws on an empty list, so callers use it only when a view is expected.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    // Views of the type (and id, unless 0) in the window, in drawing order.
    private <T extends View> List<T> views(Class<T> type, int id) {
        List<T> found = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, id, found);
        return found;
    }

    /**
     * Depth-first, each view before its children and the children in index order, which gives
     * drawing order.
     */
    private static <T extends View> void collect(View view, Class<T> type, int id, List<T> found) {
        if (type.isInstance(view) && (id == 0 || view.getId() == id)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, id, found);
            }
        }
    }
}
