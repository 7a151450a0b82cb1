/*
 * Starts a PortalServer whose config holds a loginList of five login type names and puts the
 * address from start() into the "portal.host" system property. It then builds GameActivity under
 * Robolectric, waits for the first login button and prints the tag of each shown button, with its
 * title when it has one. The server is stopped even if a step throws.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorsator.sdk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/**
 * Runs GameActivity against the portal stand-in and prints the login page's buttons:
 * mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * BUTTONS and TITLES line up by index: only the first four buttons have a title view, and
     * later buttons print their tag alone.
     */
    private static final int[] BUTTONS = {R.id.gb_login_id1_btn, R.id.gb_login_id2_btn, R.id.gb_login_id3_btn,
            R.id.gb_login_id4_btn, R.id.gb_login_id5_btn, R.id.gb_login_id6_btn, R.id.gb_login_id7_btn};
    private static final int[] TITLES = {R.id.gb_login_id1_title, R.id.gb_login_id2_title, R.id.gb_login_id3_title,
            R.id.gb_login_id4_title};

    @Test
    public void run() throws Exception {
        JSONArray logins = new JSONArray().put("Guest").put("GameBegin").put("Facebook").put("GooglePlay").put("Line");
        PortalServer portal = new PortalServer(new JSONObject().put("config", new JSONObject().put("loginList", logins)));
        // The property is set before the activity is built, because the activity's onCreate
        // already calls the SDK.
        System.setProperty("portal.host", portal.start());
        try {
            // No advertising-id service on this machine: binding to it fails, as on a device without one.
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // Polls up to 200 times, 50 ms apart (about 10 s), for the first login button. Each
            // round idles the paused main looper so that posted work runs. If the button never
            // appears, the loop ends and only the header prints.
            for (int i = 0; i < 200 && game.findViewById(R.id.gb_login_id1_btn) == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Login page buttons:");
            for (int i = 0; i < BUTTONS.length; i++) {
                View button = game.findViewById(BUTTONS[i]);
                if (button != null && button.isShown()) {
                    // An empty title prints just the tag, with no parentheses.
                    String title = i < TITLES.length ? ((TextView) game.findViewById(TITLES[i])).getText().toString() : "";
                    System.out.println("  " + button.getTag() + (title.isEmpty() ? "" : " (" + title + ")"));
                }
            }
        } finally {
            // In finally, so the server stops even when activity setup or the wait throws.
            portal.stop();
        }
    }
}
