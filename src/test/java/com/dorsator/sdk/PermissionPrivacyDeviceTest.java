/*
 * Checks runtime permission requests, the privacy-policy overlay, the store link, the
 * advertising-id lookup and external storage against Robolectric shadows. The permission tests
 * drive requests, grants, denials and rationale dialogs through the shadow activity and package
 * manager. The privacy test clicks through the overlay and reads the started intents. The
 * advertising-id tests bind a hand-made Binder that answers on the service's interface, and the
 * storage test switches the external storage state between reads and writes.
 */
package com.dorsator.sdk;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;

import com.c.advertisingid.AdvertisingIdClient;
import com.common.storage.SdcardStorage;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.permission.PermissionUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PermissionPrivacyDeviceTest extends SdkTest {
    /**
     * The intent action the advertising-id client binds to; the test makes it bindable and routes
     * it to its own Binder.
     */
    private static final String AD_ACTION = "com.google.android.gms.ads.identifier.service.START";
    /**
     * Each boolean message the SDK sends to listener, in order.
     */
    private final List<Boolean> heard = new ArrayList<>();
    private final GBSDKListener listener = new GBSDKListener() {
        @Override
        public void message(boolean stats) {
            heard.add(stats);
        }
    };

    @Test
    public void setSdkPermissionRecordsBeforeInitAsksAfterAndHandsOnTheGrant() {
        String[] perms = {READ_PHONE_STATE, SEND_SMS};
        // Before init the call only records the request in GlobalState, keeping the same array,
        // and asks for nothing.
        GBSDK.getInstance().setSDKPermission(perms, listener);
        assertTrue(GlobalState.getInstance().permissionRequested);
        assertSame(perms, GlobalState.getInstance().permissions);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        initSdk();
        // With SEND_SMS already granted, the request after init asks only for READ_PHONE_STATE,
        // using request code 100.
        shadowOf(activity.getApplication()).grantPermissions(SEND_SMS);
        GBSDK.getInstance().setSDKPermission(perms, listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, request.requestedPermissions);
        // An interrupted request answers empty arrays: nothing was granted.
        GBSDK.getInstance().onRequestPermissionsResult(activity, 100, new String[0], new int[0]);
        assertTrue(heard.isEmpty());
        // Granting the one permission asked for tells the listener true, once.
        GBSDK.getInstance().onRequestPermissionsResult(activity, 100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(true), heard);
    }

    @Test
    public void deniedPermissionShowsRationaleThenAsksAgainOrSendsToSettings() {
        String[] perms = {READ_PHONE_STATE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        initSdk();
        GBSDK.getInstance().setSDKPermission(perms);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(perms, first.requestedPermissions);
        // When the platform says to show a rationale, a denial brings a dialog whose OK asks again
        // with the same permissions and code; the overload without an activity behaves the same.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        GBSDK.getInstance().onRequestPermissionsResult(100, perms, denied);
        clickOk(activity.getString(R.string.gb_permission_allowed));
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(100, again.requestCode);
        assertArrayEquals(perms, again.requestedPermissions);

        // Without a rationale, the denial dialog's OK opens this app's settings page instead of
        // asking again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
        GBSDK.getInstance().onRequestPermissionsResult(activity, 100, perms, denied);
        clickOk(activity.getString(R.string.gb_permission_allowed));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void phonePermissionRationaleHasCancelThatReachesTheCaller() {
        // Rationales for both phone permissions make the request show a dialog first instead of
        // asking.
        for (String perm : new String[]{READ_PHONE_STATE, SEND_SMS}) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        }
        // The grant callback must not run; the cancel handler records false.
        PermissionUtil.requestPhonePermissions(activity, code -> fail("granted"), (d, which) -> heard.add(false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gb_permission_allowed), shadowOf(dialog).getMessage().toString());
        // Cancel reaches the caller's handler, and no permission request is made.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList(false), heard);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Requires a showing dialog with the given message, then presses its positive button and runs
     * the main looper.
     */
    private void clickOk(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void privacyPolicyOverlayOpensPagesAndRemembersOnlyAcceptance() {
        // The second argument sets the logo's visibility and selects the site of the policy and
        // terms pages; the url argument is not what those pages open.
        GBSDK.privacyPolicy(activity, true, "http://unused.example", listener);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gb_gamebegin_privacy_logo).getVisibility());
        assertPageOpened(R.id.gb_gamebegin_privacy_policy, "http://www.game-vendor.example/about-sdkGamePrivacy-lang-en.html");
        assertPageOpened(R.id.gb_gamebegin_terms_service, "http://www.game-vendor.example/about-sdkGameService-lang-en.html");
        // Declining closes the overlay and tells the listener false.
        click(R.id.gb_gamebegin_privacy_no);
        assertNull(activity.findViewById(R.id.gb_gamebegin_privacy_ok));
        assertEquals(Arrays.asList(false), heard);

        GBSDK.privacyPolicy(activity, false, "http://unused.example", listener);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gb_gamebegin_privacy_logo).getVisibility());
        assertPageOpened(R.id.gb_gamebegin_privacy_policy, "http://legal.sdk-portal.example/about-sdkGamePrivacy-lang-en.html");
        assertPageOpened(R.id.gb_gamebegin_terms_service, "http://legal.sdk-portal.example/about-sdkGameService-lang-en.html");
        // Accepting closes the overlay and tells the listener true.
        click(R.id.gb_gamebegin_privacy_ok);
        assertNull(activity.findViewById(R.id.gb_gamebegin_privacy_ok));
        assertEquals(Arrays.asList(false, true), heard);

        // Once accepted, the overlay is not shown again and the listener hears true at once; a
        // decline is not remembered, since the second call showed the overlay again.
        GBSDK.privacyPolicy(activity, true, "http://unused.example", listener);
        assertNull(activity.findViewById(R.id.gb_gamebegin_privacy_ok));
        assertEquals(Arrays.asList(false, true, true), heard);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Clicks a link button and requires a view intent for exactly this url.
     */
    private void assertPageOpened(int button, String url) {
        click(button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void goGooglePlayOpensTheGamesStorePage() {
        // The store page address is built from the app's package name.
        GBSDK.getInstance().goGooglePlay(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void advertisingIdIsReadFromTheBoundServiceAndFillsGlobalState() throws Exception {
        ShadowInstrumentation instrumentation = shadowOf(ShadowInstrumentation.getInstrumentation());
        // Removing the action from the shadow's unbindable set lets the client's bind succeed.
        instrumentation.getUnbindableActions().remove(AD_ACTION);
        // Checks the interface token, writes no exception, then replies with the id string to code
        // 1 and with the int 1 to every other code.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-id-42");
                } else {
                    reply.writeInt(1);
                }
                return true;
            }
        };
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AD_ACTION).setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"), service);
        // Read off the main thread, the client returns the bound service's id; init then stores it
        // in GlobalState without the test calling the client.
        assertEquals("ad-id-42", adInfoOffMainThread().getAdvertisingId());
        initSdk();
        waitFor(() -> "ad-id-42".equals(GlobalState.getInstance().advertisingId));
    }

    @Test
    public void advertisingIdRefusesMainThreadAndIsNullWithoutService() throws Exception {
        // On the main thread the client throws IllegalStateException.
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(activity);
            fail("main thread accepted");
        } catch (IllegalStateException expected) {
        }
        // Off the main thread with no service bound, the lookup returns null instead of throwing.
        assertNull(adInfoOffMainThread());
    }

    /**
     * Runs the lookup on a new thread, waits for that thread to end, and returns its result, null
     * when the lookup gave none.
     */
    private AdvertisingIdClient.AdInfo adInfoOffMainThread() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final AtomicReference<AdvertisingIdClient.AdInfo> info = new AtomicReference<>();
        Thread worker = new Thread(() -> info.set(AdvertisingIdClient.getAdvertisingIdInfo(app)));
        worker.start();
        waitFor(() -> !worker.isAlive());
        return info.get();
    }

    @Test
    public void sdcardStorageKeepsValuesOnlyWhileMounted() {
        // A value written while mounted is read back by a new instance with the same name.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new SdcardStorage("prefs", activity).writeValue("key", "kept");
        assertEquals("kept", new SdcardStorage("prefs", activity).readValue("key"));
        // While storage is removed, reads give null and writes are lost: after remounting, the
        // earlier value is still there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SdcardStorage unmounted = new SdcardStorage("prefs", activity);
        assertNull(unmounted.readValue("key"));
        unmounted.writeValue("key", "lost");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("kept", new SdcardStorage("prefs", activity).readValue("key"));
    }
}
