/*
 * Shows a full-screen form for entering a password and repeating it, once an email and a code are
 * already known. Depending on the flow passed to show(), it registers an email account, resets a
 * password, or binds the email to the current user. show() stores the email, code, listener and
 * flow, then calls initViews(), which sets the texts for that flow and wires clicks, the Done key
 * and keyboard scrolling. submit() picks the request from the flow. Each request path validates
 * the two fields and shows a loading dialog. Its callback hides the dialog on the UI thread and
 * then either toasts the message or saves the email and password, closes the form and dispatches a
 * ListenerManager event.
 */
package com.dorsator.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.a.login.AccountLoginRequest;
import com.dorsator.sdk.a.login.EmailRegisterRequest;
import com.dorsator.sdk.a.login.ResetPasswordRequest;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.BaseDialog;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.event.ListenerManager;
import com.dorsator.sdk.util.input.KeyboardUtil;

import java.util.HashMap;

public class PasswordRegisterView extends BaseDialog {

    private Activity activity;
    private View rootView;
    private ViewGroup contentContainer;
    private EditText passwordInput;
    private EditText repeatPasswordInput;
    private TextView titleView;
    private boolean bindMode;
    /**
     * Preference keys under which saveCredentials stores the email and the password.
     */
    private String nameKey = "_name";
    private String psdKey = "_psd";
    private GBSDKListener listener;
    /**
     * The account action this form performs. It is set by show(), and initViews() reads it for the
     * texts while submit() reads it to choose the request.
     */
    private ApiPaths.AccountAction flowType;

    /**
     * Email and code from show(); they are sent unchanged with each request, and the email is also
     * saved as the stored name.
     */
    private String email;
    private String code;
    private Button submitButton;


    /**
     * Upward scroll in pixels. It carries over between layout passes, so each pass adds the
     * button's remaining overlap to it.
     */
    private int scrollOffset = 0;
    /**
     * Kept so that dismiss() removes this same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * While the keyboard hides more than 150 px, scrolls scrollTarget up until focusView's bottom
     * is 35 px above the visible frame; otherwise it scrolls back to 0. Example: from offset 0, a
     * button bottom at 1300 and a visible bottom at 1200 give an offset of 0 + 100 + 35 = 135.
     */
    private void scrollOnKeyboard(final View scrollTarget, final View focusView) {
        scrollTarget.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                scrollTarget.getWindowVisibleDisplayFrame(r);
                int screenHeight = scrollTarget.getRootView().getHeight();
                // Root view height minus the bottom of the visible frame gives the height covered
                // at the bottom of the window.
                int keypadHeight = screenHeight - r.bottom;

                // 遮挡高度大于150像素时，视为键盘已弹出
                if (keypadHeight > 150) {
                    int[] location = new int[2];
                    focusView.getLocationInWindow(location);
                    int btnBottom = location[1] + focusView.getHeight(); // 按钮的底部
                    int diff = btnBottom - r.bottom;
                    // 如果按钮被遮挡，则向上滚动
                    scrollOffset += diff;
                    scrollOffset += 35; // 额外偏移
                    // Clamped to 0 so that a button already in view never scrolls the content
                    // down.
                    scrollOffset = Math.max(scrollOffset, 0); // 未遮挡时不向下滚动
                    scrollTarget.scrollTo(0, scrollOffset);
                } else {
                    // Reset so the next keyboard appearance is measured from an unscrolled view.
                    scrollOffset = 0;
                    scrollTarget.scrollTo(0, scrollOffset);
                }
            }
        });
    }


    /**
     * Lets the keyboard's Done action submit when bindMode is false. Returning false keeps the
     * editor's default Done handling.
     */
    private void setupEnterKey() {
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!bindMode) {
                        submit();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Chooses the request by flowType. For ChangeEmail or any other value, no request is sent and
     * nothing is shown.
     */
    private void submit() {
        if (flowType == ApiPaths.AccountAction.RigisterEmail) {
            doRegister();
        } else if (flowType == ApiPaths.AccountAction.ResetPsd) {
            doResetPassword();
        } else if (flowType == ApiPaths.AccountAction.BindEmail) {
            doBindEmail();
        }
    }

    /**
     * Email registration: sends the password, the email as userName and the code through
     * EmailRegisterRequest. The caller's listener gets the login result on both outcomes, before
     * any UI work. On success the credentials are saved, the form closes and event 0 is
     * dispatched.
     */
    private void doRegister() {
        if (!validateInput()) {
            return;
        }

        HashMap<String, String> registerParams = new HashMap<>();
        registerParams.put("password", passwordInput.getText().toString());
        registerParams.put("userName", email);
        registerParams.put("code", code);

        new EmailRegisterRequest().send(activity, registerParams, new GBSDKListener() {
            @Override
            public void login(final boolean success, final String msg, GBSDKUserModel user) {
                super.login(success, msg, user);
                if (user != null) {
                    // Puts the typed password on the returned user model.
                    user.psd = passwordInput.getText().toString(); // 保存登录后密码
                }
                if (listener != null) {
                    listener.login(success, msg, user, false);
                }

                // View, dialog and toast work goes through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        if (!success) {
                            ToastUtil.show(activity, msg);
                        } else {
                            saveCredentials();
                            dismiss();
                            ListenerManager.getInstance().dispatchEvent(0);
                        }
                    }
                });
            }
        });

        LoadingDialog.showLoadingAfterDismiss(activity, 500L);
    }

    /**
     * Password reset: sends the email, the code, the flow's code as "type" and the new password
     * through ResetPasswordRequest. Its result arrives through message(success, msg), not login.
     * The server message is toasted on both outcomes. On success the form closes, event 100 is
     * dispatched and the new password is saved.
     */
    private void doResetPassword() {
        if (!validateInput()) {
            return;
        }

        final HashMap<String, String> resetParams = new HashMap<>();
        resetParams.put("email", email);
        resetParams.put("code", code);
        // String concatenation turns the flow's code into the String value the map needs.
        resetParams.put("type", "" + flowType.getCode());
        resetParams.put("password", passwordInput.getText().toString());


        // Unlike doRegister, the loading dialog is requested before the request is sent.
        LoadingDialog.showLoadingAfterDismiss(activity, 500L);
        new ResetPasswordRequest().send(activity, resetParams, new GBSDKListener() {
            @Override
            public void message(final boolean success, final String msg) {
                super.message(success, msg);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        ToastUtil.show(activity, msg);
                        if (success) {
                            dismiss();
                            ListenerManager.getInstance().dispatchEvent(100);
                            // Runs after dismiss() and reads the EditText fields still held by
                            // this object.
                            saveCredentials();
                        }
                    }
                });
            }
        });

    }

    /**
     * Email bind: sends the email as account, the password, the current user's userName and the
     * code through AccountLoginRequest. On success the callback replaces GlobalState's user, saves
     * it and calls listener.message(true). On the UI thread it saves the credentials, closes the
     * form and dispatches event 0; on failure it only toasts the message.
     */
    private void doBindEmail() {
        if (!validateInput()) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("account", email);
        params.put("password", passwordInput.getText().toString());
        // Needs GlobalState's user to be set before binding.
        params.put("userName", GlobalState.getInstance().user.userName);
        params.put("code", code);
        // Requested with a 0L argument before the request is sent. Each callback path calls
        // dismissLoading().
        LoadingDialog.showLoadingAfterDismiss(activity, 0L);
        new AccountLoginRequest().send(activity, params, new GBSDKListener() {
            @Override
            public void login(final boolean success, final String msg, GBSDKUserModel user) {
                super.login(success, msg, user);
                if (user != null) {
                    user.psd = passwordInput.getText().toString(); // 保存登录后密码
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        if (!success) {
                            ToastUtil.show(activity, msg);
                        } else {
                            saveCredentials();
                            dismiss();
                            ListenerManager.getInstance().dispatchEvent(0);
                        }
                    }
                });

                // These updates run directly in the callback, not inside the Runnable posted
                // above.
                if (success) {
                    GlobalState.getInstance().user = user;
                    // If saving fails, the error is printed and ignored; the in-memory user and
                    // the listener call still go ahead.
                    try {
                        AppUtil.saveUser(activity, user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.message(true);
                    }
                }
            }
        });

    }

    /**
     * Saves the email from show(), not typed text, together with the typed password, under nameKey
     * and psdKey.
     */
    private void saveCredentials() {
        HashMap<String, String> saveParams = new HashMap<>();
        saveParams.put(nameKey, email); // 使用常量值
        saveParams.put(psdKey, passwordInput.getText().toString()); // 使用常量值
        AppUtil.saveValues(activity, saveParams, nameKey, psdKey);
    }

    /**
     * Checks run in order and stop at the first failure, with one toast: password present, repeat
     * present, each 6–20 characters long, then the two equal. Example: "abc123" and "abc124" pass
     * every length check and fail only on equality.
     */
    private boolean validateInput() {
        String pswInputString = passwordInput.getText().toString();
        String pswRepeatString = repeatPasswordInput.getText().toString();
        if (pswInputString == null || pswInputString.length() == 0) {
            String message = activity.getString(R.string.gb_login_psd_no_empty);
            ToastUtil.show(activity, message);
            return false;
        }
        if (pswRepeatString == null || pswRepeatString.length() == 0) {
            String message = activity.getString(R.string.gb_login_psd_no_empty);
            ToastUtil.show(activity, message);
            return false;
        }

        if (pswInputString.length() < 6 || pswInputString.length() > 20) {
            String message = activity.getString(R.string.gb_login_login_wrong_psd);
            ToastUtil.show(activity, message);
            return false;
        }
        if (pswRepeatString.length() < 6 || pswRepeatString.length() > 20) {
            String message = activity.getString(R.string.gb_login_login_wrong_psd);
            ToastUtil.show(activity, message);
            return false;
        }
        if (!pswInputString.equals(pswRepeatString)) {
            String message = activity.getString(R.string.gb_login_gamebegin_register_psd_not_same);
            ToastUtil.show(activity, message);
            return false;
        }


        return true;
    }

    /**
     * Unregisters the scroll listener before taking rootView out of its parent.
     */
    private void dismiss() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        contentContainer.removeView(rootView);
    }

    /**
     * Adds the inflated layout over the activity's content at full size, then finds its views
     * through the activity's window.
     */
    protected void initViews() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.gb_register_password, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootView, layoutParams);
        // The parent is known only after addContentView; it is kept for dismiss().
        contentContainer = (ViewGroup) rootView.getParent();

        passwordInput = (EditText) activity.findViewById(R.id.gb_register_psd);
        repeatPasswordInput = (EditText) activity.findViewById(R.id.gb_register_repeat_psd);

        submitButton = (Button) activity.findViewById(R.id.gb_gregister_sign_up);
        submitButton.setOnClickListener(this);
        activity.findViewById(R.id.gb_register_psd_back).setOnClickListener(this);

        titleView = (TextView) activity.findViewById(R.id.gb_rigister_psd_title_dis);
        // Every listed flow sets the title, but only ResetPsd and BindEmail also relabel the
        // submit button.
        if (flowType == ApiPaths.AccountAction.RigisterEmail) {
            String message = activity.getString(R.string.gb_login_title_emailregister_dis);
            titleView.setText(message);
        } else if (flowType == ApiPaths.AccountAction.ResetPsd) {
            String message = activity.getString(R.string.gb_login_title_emailpsdchange_dis);
            titleView.setText(message);
            submitButton.setText(message);
        } else if (flowType == ApiPaths.AccountAction.ChangeEmail) {
            String message = activity.getString(R.string.gb_login_title_emailchange_dis);
            titleView.setText(message);
        } else if (flowType == ApiPaths.AccountAction.BindEmail) {
            String message = activity.getString(R.string.gb_login_title_emailbind_dis);
            titleView.setText(message);
            submitButton.setText(message);
        }

        ImageButton closeButton = (ImageButton) activity.findViewById(R.id.gb_register_psd_close);
        // When login cannot be closed, the close button is hidden.
        if (GlobalState.getInstance().loginClosable)
        {
            closeButton.setOnClickListener(this);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        // Keeps the submit button above the keyboard by scrolling the password container.
        scrollOnKeyboard(activity.findViewById(R.id.gb_register_password), submitButton);

        setupEnterKey();
        KeyboardUtil.bindHideKeyboardOnTouch(activity, rootView);
        if (bindMode) {
            activity.getString(R.string.gb_gamebegin_user_bind);
        }
    }

    /**
     * The context must be an Activity. The fields are set before initViews() because it reads
     * flowType.
     */
    public void show(Context context, GBSDKListener listener, String email, String code, ApiPaths.AccountAction flowType) {
        this.email = email;
        this.code = code;
        this.activity = (Activity) context;
        this.listener = listener;
        this.flowType = flowType;
        initViews();
    }


    @Override
    public void onViewClick(View view) {
        // The keyboard is hidden before any click is handled.
        KeyboardUtil.hideKeyboard(activity); // 收起指定键盘
        int id = view.getId();
        if (id == R.id.gb_register_psd_close) {
            dismiss();
            // Close differs from back only in that it also dispatches event 0.
            ListenerManager.getInstance().dispatchEvent(0);
        } else if (id == R.id.gb_register_psd_back) {
            dismiss();
        } else if (id == R.id.gb_gregister_sign_up) {
            // Submits only while bindMode is false, the same as the Done key.
            if (!bindMode) {
                submit();
            }

        }
    }
}
