/*
 * Runtime permission helpers for an Activity, built on ActivityCompat. requestPermission asks for
 * one permission, using the request code as an index into permissionsAll. The group requests use
 * fixed codes: 100 for requestPermissions and 102 for requestPhonePermissions. The Activity
 * forwards its permission results to onRequestPermissionsResult, which sends 100, 102 and 103 to
 * their group handlers and treats any other code as an index. Grants reach the caller through
 * PermissionCallback. Refusals lead to dialogs that either ask again or open the app's system
 * settings page. All methods share static state: the message map, a weak Activity reference and
 * one GBSDKListener.
 */
package com.dorsator.sdk.util.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtil {
    private static final String tag = PermissionUtil.class.getSimpleName();
    /**
     * Indexed by request code. It has 16 entries, so valid codes are 0 to 15, and the group codes
     * 100, 102 and 103 are never read as indexes. Some permissions sit at two indexes, for example
     * READ_PHONE_STATE at both 0 and 6.
     */
    private static final String[] permissionsAll = {android.Manifest.permission.READ_PHONE_STATE, /*索引为0*/
            android.Manifest.permission.READ_EXTERNAL_STORAGE, /*索引为1*/
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, /*索引为2*/
            Manifest.permission.SEND_SMS, /*索引为3*/
            Manifest.permission.RECORD_AUDIO, /*索引为4*/
            Manifest.permission.GET_ACCOUNTS, /*索引为5*/
            Manifest.permission.READ_PHONE_STATE, /*索引为6*/
            Manifest.permission.CALL_PHONE, /*索引为7*/
            Manifest.permission.CAMERA, /*索引为8*/
            Manifest.permission.ACCESS_FINE_LOCATION, /*索引为9*/
            Manifest.permission.ACCESS_COARSE_LOCATION, /*索引为10*/
            Manifest.permission.READ_EXTERNAL_STORAGE, /*索引为11*/
            Manifest.permission.WRITE_EXTERNAL_STORAGE, /*索引为12*/
            Manifest.permission.SEND_SMS, /*索引为13*/
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
    };
    private static final String[] smsPermissions = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS
    };
    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * The set that requestPhonePermissions checks.
     */
    private static final String[] phoneSmsPermissions = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE
    };
    private static final String[] phoneStoragePermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    private static final String[] storagePermission = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Written by handlePermissionResult; held weakly so this static field does not keep a finished
     * Activity alive.
     */
    private static WeakReference<Activity> activity = null;
    /**
     * Maps a request code to dialog text. showRationaleAndRequest fills it and
     * onRequestPermissionsResult reads it.
     */
    private static HashMap<Integer, String> permissionMessages = new HashMap<>();

    //拦截back键事件
    DialogInterface.OnKeyListener blockBackKeyListener = new DialogInterface.OnKeyListener() {
        // Returns true to consume Back events with repeat count 0, so a dialog using this listener
        // stays open on Back; otherwise returns false for default handling.
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                    (event.getRepeatCount() == 0)) {
                return true;
            }
            return false;
        }
    };

    /**
     * Returns the denied entries of permissions on one side of the rationale test. With
     * needShouldShowRational true it returns those the system wants explained, usually ones
     * refused before. With false it returns the rest, which covers first requests and blocked
     * prompts. Granted entries are in neither list. Example: SEND_SMS refused once and
     * READ_PHONE_STATE never asked give [SEND_SMS] for true and [READ_PHONE_STATE] for false.
     * Returns null as soon as a check throws.
     */
    public static ArrayList<String> getDeniedPermissions(Activity activity,
                                                         boolean needShouldShowRational,
                                                         String[] permissions) {
        ArrayList<String> noGrantedPermission = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            // This default is never read: the try either overwrites it or returns.
            int permissionCheck = PackageManager.PERMISSION_GRANTED;
            try {
                permissionCheck = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (RuntimeException e) {
                Log.e(tag, "RuntimeException:" + e.getMessage());
                return null;
            }
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.i(tag, "getNoGrantedPermission ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED:" + permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    Log.d(tag, "shouldShowRequestPermissionRationale if");
                    if (needShouldShowRational)
                        noGrantedPermission.add(permission);
                } else {
                    if (!needShouldShowRational)
                        noGrantedPermission.add(permission);
                    Log.d(tag, "shouldShowRequestPermissionRationale else");
                }
            }
        }

        return noGrantedPermission;
    }

    /**
     * Asks for the single permission permissionsAll[requestCode]. If the permission is already
     * held, or Android is below 6.0, the callback runs at once. Otherwise the answer arrives later
     * at onRequestPermissionsResult under the same code. A null Activity, an out-of-range code or
     * a check that throws returns with no callback.
     */
    public static void requestPermission(Activity activity,
                                         int requestCode,
                                         PermissionCallback permissionCallback
    ) {
        if (activity == null)
            return;

        Log.i(tag, "requestPermission requestCode:" + requestCode);
        if (requestCode < 0 || requestCode >= permissionsAll.length) {
            Log.w(tag, "requestPermission illegal requestCode:" + requestCode);
            return;
        }
        String permission = permissionsAll[requestCode];
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 低于 Android 6.0 无需动态申请
            permissionCallback.onPermissionGranted(requestCode);
        } else {
            //判断权限是否已经授予
            int permissionCheck = PackageManager.PERMISSION_GRANTED;
            try {
                permissionCheck = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (RuntimeException e) {
                Log.e(tag, "RuntimeException:" + e.getMessage());
                return;
            }
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.i(tag, "ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED");
                // True when the user refused before without blocking the prompt, so an explanation
                // dialog comes first and its OK button makes the request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // 用户曾拒绝授权
                    Log.i(tag, "requestPermission shouldShowRequestPermissionRationale");
                    showRationaleAndRequest(activity, requestCode, permission);
                } else {
                    //第一次执行或不让展示rationale, 直接申请
                    Log.d(tag, "requestCameraPermission else");
                    // Covers both a first request and a blocked prompt; in the blocked case the
                    // system answers "denied" without showing anything.
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    Log.d(tag, "requestCameraPermission else");
                }
            } else {
                Log.d(tag, "ActivityCompat.checkSelfPermission ==== PackageManager.PERMISSION_GRANTED");
                permissionCallback.onPermissionGranted(requestCode);
            }
        }
    }

    /**
     * Only request code 2 has a message of its own here. Any other code shows the general
     * permission message.
     */
    private static void showRationaleAndRequest(Activity activity, int requestCode, String permission) {
        // Cleared and refilled on every call, so the text comes from the Activity passed now; the
        // entry stays for onRequestPermissionsResult to reuse.
        permissionMessages.clear();
        permissionMessages.put(2, activity.getString(R.string.gb_permission_read_external_hint));

        showMessageDialog(activity, permissionMessages.containsKey(requestCode)
                        ? permissionMessages.get(requestCode) : activity.getString(R.string.gb_permission_allowed),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // The dialog has only an OK button, so closing it any other way sends no
                        // request.
                        ActivityCompat.requestPermissions(activity, new String[]{permission},
                                requestCode);
                        Log.d(tag, "showMessageOKCancel requestPermissions:" + permission);
                    }
                });
    }

    /**
     * Only grants call callback; after a refusal this method shows a dialog and returns.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults,
                                                  PermissionCallback callback
    ) {
        if (activity == null)
            return;

        Log.d(tag, "requestPermissionsResult requestCode:" + requestCode);
        // The group codes are tested before the range check because all of them are 16 or more and
        // would be rejected as indexes.
        if (requestCode == 100) {
            handlePermissionResult(activity, permissions, grantResults, callback);
        } else if (requestCode == 103) {
            handleSmsPermissionResult(activity, permissions, grantResults, callback);
        } else if (requestCode == 102) {
            handlePhonePermissionResult(activity, permissions, grantResults, callback);
        } else {
            // 除以上常用字段外，其他权限索引由自己传
            if (requestCode < 0 || requestCode >= permissionsAll.length) {
                Log.w(tag, "requestPermissionsResult illegal requestCode:" + requestCode);
                return;
            }
            Log.i(tag, "onRequestPermissionsResult requestCode:"
                    + requestCode + ",permissions:" + permissions.toString() +
                    ",grantResults:" + grantResults.toString() + ",length:" + grantResults.length);
            // requestPermission always asks for exactly one permission, so one granted result
            // means success; an empty array from an interrupted request counts as a refusal.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // We can now safely use the API we requested access to
                Log.i(tag, "onRequestPermissionsResult PERMISSION_GRANTED");
                callback.onPermissionGranted(requestCode);
            } else {
                // Permission was denied or request was cancelled
                Log.i(tag, "onRequestPermissionsResult PERMISSION NOT GRANTED");
                // The message comes from permissionMessages, which is filled only after a
                // rationale has been shown. Without one the general permission message is shown.
                showSettingsDialog(activity, permissionMessages.containsKey(requestCode)
                        ? permissionMessages.get(requestCode) : activity.getString(R.string.gb_permission_allowed));
            }
        }
    }

    /**
     * Requests the phone and SMS pair under code 102. Denied permissions without a pending
     * rationale are requested directly. Only when there are none does a dialog with OK and Cancel
     * ask again for the ones that need an explanation. When both lists are empty, the callback
     * runs at once. Example: READ_PHONE_STATE never asked plus SEND_SMS refused once leads to a
     * direct request for READ_PHONE_STATE only.
     */
    public static void requestPhonePermissions(final Activity activity, PermissionCallback callback,
                                               DialogInterface.OnClickListener cancelListener) {
        final List<String> permissionsList = getDeniedPermissions(activity, false, phoneSmsPermissions);
        final List<String> shouldRationalePermissionsList = getDeniedPermissions(activity, true, phoneSmsPermissions);

        // A null list means a permission check threw; the method then returns with no callback and
        // no dialog.
        if (permissionsList == null || shouldRationalePermissionsList == null)
            return;
        Log.d(tag, "requestMultiPermissions permissionsList:" + permissionsList.size()
                + ",shouldRationalePermissionsList:" + shouldRationalePermissionsList.size());
        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                    102);
            Log.d(tag, "showMessageOKCancel requestPermissions");
        } else if (shouldRationalePermissionsList.size() > 0) {
            // Cancel calls cancelListener; OK requests the rationale list under 102, whose answer
            // goes to handlePhonePermissionResult.
            showMessageWithCancel(activity,
                    activity.getString(R.string.gb_permission_allowed),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,
                                    shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]),
                                    102);
                            Log.d(tag, "showMessageOKCancel requestPermissions");
                        }
                    }, cancelListener);
        } else {
            callback.onPermissionGranted(102);
        }
    }

    /**
     * The positive button opens the system detail page for this app, addressed by a "package:" URI
     * built from the Activity's package name, where the user can grant refused permissions by
     * hand.
     */
    public static void showSettingsDialog(Activity activity, String message) {
        showMessageDialog(activity, message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Log.d(tag, "getPackageName(): " + activity.getPackageName());
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                });
    }

    /**
     * Shows only an OK button. The builder leaves the dialog cancelable, so Back or a tap outside
     * closes it without calling okListener.
     */
    public static void showMessageOKCancel(Activity activity,
                                           String messageStr,
                                           DialogInterface.OnClickListener okListener) {
        String okButton = activity.getString(R.string.gb_permission_ok);
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(messageStr)
                .setPositiveButton(okButton, okListener)
                .create()
                .show();

    }

    /**
     * The same dialog with a Cancel button, labelled by the platform's cancel string, that calls
     * cancelListener.
     */
    public static void showMessageWithCancel(Activity activity,
                                             String messageStr,
                                             DialogInterface.OnClickListener okListener,
                                             DialogInterface.OnClickListener cancelListener) {
        String okButton = activity.getString(R.string.gb_permission_ok);
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(messageStr)
                .setPositiveButton(okButton, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .create()
                .show();

    }

    /**
     * Same split as requestPhonePermissions, but for any array under code 100, with an OK-only
     * dialog for the rationale list; answers go to handlePermissionResult. An empty array, or one
     * whose permissions are all held, makes the callback run synchronously with 100.
     */
    public static void requestPermissions(final Activity activity,
                                          String[] permissions,
                                          PermissionCallback callback
    ) {
        final List<String> permissionsList = getDeniedPermissions(activity, false, permissions);
        final List<String> shouldRationalePermissionsList = getDeniedPermissions(activity, true, permissions);

        if (permissionsList == null || shouldRationalePermissionsList == null)
            return;

        Log.d(tag, "requestMultiPermissions permissionsList:" + permissionsList.size()
                + ",shouldRationalePermissionsList:" + shouldRationalePermissionsList.size());
        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                    100);
            Log.d(tag, "showMessageOKCancel requestPermissions");
        } else if (shouldRationalePermissionsList.size() > 0) {
            showMessageOKCancel(activity,
                    activity.getString(R.string.gb_permission_allowed),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,
                                    shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]),
                                    100);
                            Log.d(tag, "showMessageOKCancel requestPermissions");
                        }
                    });
        } else {
            callback.onPermissionGranted(100);
        }
    }

    /**
     * One listener for the whole process. It stays set until replaced and is told only when a code
     * 100 answer grants everything.
     */
    private static GBSDKListener listener;

    /**
     * The listener is stored only after requestPermissions returns. When everything is already
     * held, the callback runs inside requestPermissions and the listener is not told.
     */
    public static void requestPermissionsWithListener(Activity activity, String[] permissions, PermissionCallback callback, GBSDKListener gbSDKListener) {
        requestPermissions(activity, permissions, callback);
        PermissionUtil.listener = gbSDKListener;
    }

    /**
     * Handles code 100. When all are granted it calls the callback with 100, then the listener
     * with true. Otherwise it offers the refused permissions that can still be prompted again
     * through an OK dialog under 100, which brings the answer back here; if there are none, it
     * shows the settings dialog. Example: storage refused once returns to the OK dialog, while
     * storage refused with the prompt blocked leads to settings.
     */
    private static void handlePermissionResult(final Activity activity, String[] permissions,
                                               int[] grantResults,
                                               PermissionCallback callback
    ) {
        if (activity == null)
            return;
        // Replaced on every code 100 answer.
        PermissionUtil.activity = new WeakReference<Activity>(activity);
        Log.d(tag, "onRequestPermissionsResult permissions length:" + permissions.length);
        Map<String, Integer> perm = new HashMap<String, Integer>();
        final ArrayList<String> notGrantedPermissions = new ArrayList<String>();
        // Assumes grantResults is at least as long as permissions. An empty result array, which
        // an interrupted request gives, takes the denied branch.
        for (int i = 0; i < permissions.length; i++) {
            Log.d(tag, "permissions: [i]:" + i
                    + ", permissions[i]" + permissions[i]
                    + ",grantResults[i]:" + grantResults[i]);
            perm.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                notGrantedPermissions.add(permissions[i]);
        }
        if (grantResults.length > 0 && notGrantedPermissions.size() == 0) {
            // All Permissions Granted
            callback.onPermissionGranted(100);
            if (listener != null) {
                listener.message(true);
            }

        } else {
            // Permission Denied
            String message = activity.getString(R.string.gb_permission_allowed);
            // Checks the whole requested set; getDeniedPermissions drops the granted entries, so
            // only refused permissions that can still be prompted remain.
            final List<String> shouldRationalePermissionsList = getDeniedPermissions(activity, true, permissions);
            if (shouldRationalePermissionsList.size() > 0) {
                showMessageOKCancel(activity, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity,
                                        shouldRationalePermissionsList.toArray(new String[shouldRationalePermissionsList.size()]),
                                        100);
                                Log.d(tag, "showMessageOKCancel requestPermissions");
                            }
                        });

            } else {
                showSettingsDialog(activity, message);
            }
        }
    }

    /**
     * The OK-only dialog used for rationale and settings prompts.
     */
    public static void showMessageDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        String okButton = activity.getString(R.string.gb_permission_ok);
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(message)
                .setPositiveButton(okButton, listener)
                .create()
                .show();

    }

    /**
     * Handles code 103: when all are granted it reports 103; any refusal goes straight to the
     * settings dialog, with no second request.
     */
    private static void handleSmsPermissionResult(final Activity activity,
                                                  String[] permissions,
                                                  int[] grantResults,
                                                  PermissionCallback callback
    ) {
        if (activity == null)
            return;
        Log.d(tag, "onRequestPermissionsResult permissions length:" + permissions.length);
        Map<String, Integer> perm = new HashMap<String, Integer>();
        final ArrayList<String> notGrantedPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            Log.d(tag, "permissions: [i]:" + i
                    + ", permissions[i]" + permissions[i]
                    + ",grantResults[i]:" + grantResults[i]);
            perm.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                notGrantedPermissions.add(permissions[i]);
        }
        if (grantResults.length > 0 && notGrantedPermissions.size() == 0) {
            // All Permissions Granted
            callback.onPermissionGranted(103);
        } else {
            // Permission Denied
            String message = activity.getString(R.string.gb_permission_allowed);
            showSettingsDialog(activity, message);

        }
    }

    /**
     * 处理电话权限请求回调
     */
    private static void handlePhonePermissionResult(final Activity activity,
                                                    String[] permissions,
                                                    int[] grantResults,
                                                    PermissionCallback callback
    ) {
        if (activity == null)
            return;
        Log.d(tag, "onRequestPermissionsResult permissions length:" + permissions.length);
        Map<String, Integer> perm = new HashMap<String, Integer>();
        final ArrayList<String> notGrantedPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            Log.d(tag, "permissions: [i]:" + i
                    + ", permissions[i]" + permissions[i]
                    + ",grantResults[i]:" + grantResults[i]);
            perm.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                notGrantedPermissions.add(permissions[i]);
        }
        // As with code 103, a refusal opens the settings dialog without asking again, even for
        // permissions that could still be prompted.
        if (grantResults.length > 0 && notGrantedPermissions.size() == 0) {
            // All Permissions Granted
            callback.onPermissionGranted(102);
        } else {
            // Permission Denied
            String message = activity.getString(R.string.gb_permission_allowed);
            showSettingsDialog(activity, message);

        }
    }

    /**
     * Reports only grants, passing the satisfied request code (an index, 100, 102 or 103);
     * refusals never reach it.
     */
    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);
    }
}
