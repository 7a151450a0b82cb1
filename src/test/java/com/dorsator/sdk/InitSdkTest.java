/*
 * Checks SDK start-up against a portal whose config is extended first. The config is parsed into
 * GlobalState with six login entries, the signing key and an empty view margin, and the game id is
 * kept. The test then polls for the init stats event and the update request, and checks that the
 * config request carries the game id, that the version is logged, and that no user is signed in.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsator.sdk.model.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class InitSdkTest extends SdkTest {

    @Test
    public void initSdkLoadsConfigStartsTrackerAndAsksForUpdates() throws Exception {
        portalData.getJSONObject("config").put("google", new org.json.JSONObject().put("base64", "KEY64"))
                .put("view", new org.json.JSONObject());
        initSdk();
        GlobalState state = GlobalState.getInstance();
        assertTrue(state.config.loaded);
        assertEquals(6, state.config.loginList.size());
        assertEquals("Guest", state.config.loginList.get(0));
        assertEquals("KEY64", state.config.googleBase64);
        assertEquals(new android.graphics.Rect(), state.config.viewMargin);
        assertEquals("1001", state.gameId);
        waitFor(() -> !portal.requests("/sdk/stats.api").isEmpty() && !portal.requests("/sdk/service-updates.api").isEmpty());
        assertEquals("init", portal.requests("/sdk/stats.api").get(0).params.get("event"));
        assertEquals("1001", portal.requests("/sdk/service-config.api").get(0).params.get("gameId"));
        assertEquals("7.1.0", ShadowLog.getLogsForTag("GameBegin SDK Version=").get(0).msg);
        assertFalse(GBSDK.getInstance().isLogined());
    }
}
