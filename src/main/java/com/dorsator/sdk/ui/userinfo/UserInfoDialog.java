/*
 * Builds the user center panel inside the activity's content view and reacts to its buttons by
 * view id. This object is registered as the click listener for each button, and onViewClick
 * dispatches on the clicked id. What the panel shows comes from the GlobalState singleton: the
 * current user, the config's test users and the hasNewTms remind flag. Close, logout and bind each
 * end in dismissUserInfo, which removes the panel and re-enables LoginManager. Logout sends a
 * request, signs out of the matching provider and clears the stored user, while the manager row
 * lets a test user fetch another account by uid and save it locally.
 */
package com.dorsator.sdk.ui.userinfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.a.login.LogoutRequest;
import com.dorsator.sdk.net.http.login.UidQueryRequest;
import com.dorsator.sdk.login.facebook.FacebookLogin;
import com.dorsator.sdk.login.google.GoogleLogin;
import com.dorsator.sdk.login.line.LineLogin;
import com.dorsator.sdk.model.FloatItem;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.BaseDialog;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;

import java.util.HashMap;

public class UserInfoDialog extends BaseDialog {
    private Activity activity;
    private GBSDKListener listener;
    private EditText uidInput;
    private View parentView;
    private Button remindIcon;

    public UserInfoDialog(Activity activity, View parentView, GBSDKListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.parentView = parentView;

        initViews();
    }

    private void initViews() {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        // attachToRoot true adds the panel as a child of android.R.id.content on top of what is
        // there; dismissUserInfo later finds it by gb_userinfo_id.
        LayoutInflater.from(activity).inflate(R.layout.gb_userinfo, parent, true);

        // Each of these buttons routes to onViewClick through this object; the bind row gets the
        // same listener below only when it is made visible.
        activity.findViewById(R.id.gb_userinfo_close).setOnClickListener(this);
        activity.findViewById(R.id.gb_userinfo_icon).setOnClickListener(this);
        activity.findViewById(R.id.gb_userinfo_security).setOnClickListener(this);
        activity.findViewById(R.id.gb_userinfo_feedback).setOnClickListener(this);
        activity.findViewById(R.id.gb_userinfo_logout).setOnClickListener(this);
        activity.findViewById(R.id.gb_manager_login_btn).setOnClickListener(this);

        remindIcon = (Button) activity.findViewById(R.id.gb_userinfo_remind_icon);
        uidInput = (EditText) activity.findViewById(R.id.gb_manager_login_edit);

        RelativeLayout loginLayout = (RelativeLayout)activity.findViewById(R.id.gb_manager_login);
        // The manager login row is shown only for a logged-in user whose uid the config lists as a
        // test user.
        if (GlobalState.getInstance().user != null) {
            if (GlobalState.getInstance().config.isTestUser(GlobalState.getInstance().user.uid)) {
                loginLayout.setVisibility(View.VISIBLE);
            }
        }

        // Without a listener no one could be told of a logout, so the logout button is removed
        // from the layout.
        if (listener == null) {
            activity.findViewById(R.id.gb_userinfo_logout).setVisibility(View.GONE);
        }

        // The bind row is shown and given a click listener only for users whose isQLUser is true;
        // otherwise no listener is set on it here.
        if (GlobalState.getInstance().user.isQLUser()) {
            RelativeLayout bindLayout = (RelativeLayout) activity.findViewById(R.id.gb_user_bind);
            bindLayout.setVisibility(View.VISIBLE);
            bindLayout.setOnClickListener(this);
        }

        // The icon shown here is hidden again by the first feedback click.
        if (GlobalState.getInstance().hasNewTms) {
            remindIcon.setVisibility(View.VISIBLE);
        }
    }

    private void queryByUid() {
        // Empty input shows a toast and sends nothing. The request carries the typed uid as
        // userUid and the current user's uid as uid, so a user must be logged in.
        if (uidInput.getText().length() == 0) {
            ToastUtil.show(activity, "请输入用户uid");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("userUid", uidInput.getText().toString());
        params.put("uid", GlobalState.getInstance().user.uid);

        final UidQueryRequest request = new UidQueryRequest();
        // The loading dialog shown here is dismissed in the callback whether or not the query
        // succeeds.
        LoadingDialog.showLoading(activity);
        request.send(activity, params, new GBSDKListener() {
            @Override
            public void login(boolean success, String info, GBSDKUserModel user) {
                super.login(success, info, user);
                // The result is posted to the UI thread before toasts or dialogs are touched.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            try {
                                // On success the returned user is saved locally; a save failure is
                                // only printed and the toast below still appears, telling the
                                // tester to log out or restart.
                                AppUtil.saveUser(activity, user);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ToastUtil.show(activity, "已经获取用户的uid，token信息，请注销或者重启游戏");
                        }

                        LoadingDialog.dismissLoading();
                    }
                });
            }
        });
    }

    /**
     * LoginManager is re-enabled immediately, while the panel is removed later on the UI thread.
     * Lookup is by id, so an already removed panel is a no-op.
     */
    public void dismissUserInfo() {
        LoginManager.getInstance().disabled = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View main = activity.findViewById(R.id.gb_userinfo_id);
                if (main != null) {
                    ViewGroup parent = (ViewGroup) main.getParent();
                    parent.removeView(main);
                }
            }
        });
    }

    @Override
    public void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.gb_userinfo_close) {
            dismissUserInfo();
        } else if (id == R.id.gb_userinfo_security) {
            // Security and feedback both open a web view whose URL is looked up in GlobalState by
            // key, "user" or "feedback".
            String url = GlobalState.getInstance().getUrl("user");
            WebViewManager.getInstance().showWebView(activity, url);
        } else if (id == R.id.gb_userinfo_feedback) {
            String url = GlobalState.getInstance().getUrl("feedback");
            WebViewManager.getInstance().showWebView(activity, url);

            // The first feedback visit clears the remind flag and icon. It also opens every float
            // item whose key matches "feedback" ignoring case, on top of the web view.
            // floatConfig must be non-null here.
            if (GlobalState.getInstance().hasNewTms) {
                // hasNewTms is cleared in memory so a later feedback click in this session skips
                // this block, and lastTms is saved so the stored value matches what was seen.
                GlobalState.getInstance().hasNewTms = false;
                AppUtil.saveLastTms(activity, GlobalState.getInstance().lastTms);

                remindIcon.setVisibility(View.GONE);
                for(FloatItem item: GlobalState.getInstance().floatConfig.items) {
                    if (item.key.compareToIgnoreCase("feedback") == 0) {
                        AppUtil.openPage(activity, item.href);
                    }
                }
            }
        } else if (id == R.id.gb_userinfo_logout) {
            LoadingDialog.showLoadingAfterDismiss(activity, 500);
            // The callback dismisses the panel and reports logout(true) to the outer listener
            // whatever success the request returned.
            logout(new GBSDKListener() {
                @Override
                public void logout(boolean success) {
                    super.logout(success);
                    dismissUserInfo();
                    LoadingDialog.dismissLoading();
                    if (listener != null) {
                        listener.logout(true);
                    }
                }
            });
        } else if (id == R.id.gb_manager_login_btn) {
            queryByUid();
        } else if (id == R.id.gb_user_bind) {
            // The panel is dismissed once binding reports back, whether it succeeded or not.
            LoginManager.getInstance().bindGameBegin(new GBSDKListener() {
                @Override
                public void message(boolean success) {
                    super.message(success);
                    dismissUserInfo();
                }
            });
        }
    }

    public void logout(GBSDKListener logoutListener) {
        HashMap<String, String> params = new HashMap<>();
        // uid and token are read before the local state is cleared. The request is sent, then
        // local logout proceeds at once without waiting for the response, so the user is logged
        // out locally even if the request fails.
        params.put("uid", GlobalState.getInstance().user.uid);
        params.put("token", GlobalState.getInstance().user.token);

        LogoutRequest logoutRequest = new LogoutRequest();
        logoutRequest.send(activity, params, logoutListener);

        String type = GlobalState.getInstance().user.logintype;
        // The login type compares ignoring case, so "facebook" and "Facebook" both sign out of
        // Facebook; any other type skips the provider sign-out.
        if (type.equalsIgnoreCase("Facebook")) {
            FacebookLogin.getInstance().logout();
        } else if (type.equalsIgnoreCase("GooglePlay")) {
            GoogleLogin.getInstance().logout();
        } else if (type.equalsIgnoreCase("Line")) {
            LineLogin.getInstance().logout();
        }

        GlobalState.getInstance().loggedIn = false;
        AppUtil.clearUser(activity);
    }
}
