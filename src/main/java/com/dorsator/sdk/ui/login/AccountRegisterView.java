/*
 * Shows a full-screen form, added on top of the activity's content, where the user types an
 * account name and a password. The form either creates a new account or, in bind mode, attaches
 * those credentials to the user already held in GlobalState. show() stores the context and
 * listener and calls initViews(), which inflates the layout, sends clicks to onViewClick, and
 * installs the keyboard-scroll and Done-key handlers. Both submit paths run validateInput() first,
 * send a request and show a loading dialog. Each request callback then either toasts the server
 * message or saves the typed credentials and removes the form through dismiss().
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
import com.dorsator.sdk.a.login.RegisterRequest;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.BaseDialog;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.event.ListenerManager;
import com.dorsator.sdk.util.input.KeyboardUtil;
import com.dorsator.sdk.ui.webview.WebViewManager;

import java.util.HashMap;

/**
 * 帐号注册
 */
public class AccountRegisterView extends BaseDialog {

    /**
     * Cast from the Context given to show(). It is used for resources, findViewById, runOnUiThread
     * and storage calls, so show() must run before any other method.
     */
    private Activity activity;
    private View rootView;
    /**
     * Parent that addContentView put rootView into; dismiss() removes rootView from it.
     */
    private ViewGroup contentContainer;
    private ImageButton policyCheckBox;
    /**
     * Set to true by show() and flipped by the check box. validateInput() refuses to submit while
     * it is false.
     */
    private boolean policyAccepted;
    private GBSDKListener listener;
    /**
     * Set in show(). It makes both the submit button and the Done key call doBind instead of
     * doRegister, and it relabels the button.
     */
    private boolean bindMode;
    private EditText accountInput;
    private EditText passwordInput;

    /**
     * Upward scroll in pixels. It carries over between layout passes, so each pass adds the
     * button's current overlap with the keyboard to it.
     */
    private int scrollOffset = 0;
    /**
     * Kept so that dismiss() can remove this same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * While the keyboard hides more than 150 px of the window, scrolls scrollTarget up until
     * focusView's bottom sits 10 px above the visible frame. When the keyboard is gone it scrolls
     * back to 0.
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
                    // Example: with offset 0, a button bottom at 1500 and a visible bottom at
                    // 1200, diff is 300, the offset becomes 310, and the view scrolls up 310 px.
                    // On the next pass the button reads 1190, so diff is -10 and the offset stays
                    // at 310.
                    int diff = btnBottom - r.bottom;
                    // 如果按钮被遮挡，则向上滚动
                    scrollOffset += diff;
                    scrollOffset += 10; // 额外偏移
                    // A negative result means the button is already visible, so it is clamped to 0
                    // instead of scrolling the content down.
                    scrollOffset = Math.max(scrollOffset, 0); // 未遮挡时不向下滚动
                    scrollTarget.scrollTo(0, scrollOffset);
                } else {
                    scrollOffset = 0;
                    scrollTarget.scrollTo(0, scrollOffset);
                }
            }
        });
    }

    /**
     * Lets the keyboard's Done action submit the same way the submit button does. Returning false
     * leaves the editor's default Done handling in place.
     */
    private void setupEnterKey() {
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (bindMode) {
                        doBind();
                    } else {
                        doRegister();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Bind path: sends the typed account and password, with the current user's userName, through
     * AccountLoginRequest. On success the callback replaces GlobalState's user, saves it with
     * AppUtil.saveUser and calls listener.message(true). On the UI thread it also saves the
     * credentials and closes the form; on failure it only toasts the message.
     */
    private void doBind() {
        if (!validateInput()) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("account", accountInput.getText().toString());
        params.put("password", passwordInput.getText().toString());
        // Needs GlobalState's user to be set before binding.
        params.put("userName", GlobalState.getInstance().user.userName);

        new AccountLoginRequest().send(activity, params, new GBSDKListener() {
            @Override
            public void login(final boolean success, final String msg, GBSDKUserModel user) {
                super.login(success, msg, user);
                if (user != null) {
                    // Puts the typed password on the returned user before that user is stored
                    // below.
                    user.psd = passwordInput.getText().toString(); // 保存登录后密码
                }
                // View and toast work goes through runOnUiThread, while the GlobalState and
                // listener updates below run directly in this callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        if(!success){
                            ToastUtil.show(activity, msg);
                        }else {
                            saveCredentials();
                            dismiss();
                        }
                    }
                });

                if (success) {
                    GlobalState.getInstance().user = user;
                    // If saving the user fails, the error is printed and ignored; the in-memory
                    // user and the listener call still go ahead.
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

        // Requested after send(); every callback path calls dismissLoading() to close it.
        LoadingDialog.showLoadingAfterDismiss(activity,500L);
    }

    /**
     * Register path: sends the account as userName, with the password, through RegisterRequest.
     * The caller's listener receives the login result before any UI work. On success the
     * credentials are saved, the form closes, and event 0 is dispatched through ListenerManager.
     */
    private void doRegister() {
        if (!validateInput()) {
            return;
        }

        HashMap<String, String> registerParams = new HashMap<>();
        registerParams.put("userName", accountInput.getText().toString());
        registerParams.put("password", passwordInput.getText().toString());

        new RegisterRequest().send(activity, registerParams, new GBSDKListener() {
            @Override
            public void login(final boolean success, final String msg, GBSDKUserModel user) {
                super.login(success, msg, user);
                if (user != null) {
                    user.psd = passwordInput.getText().toString(); // 保存登录后密码
                }
                if (listener != null) {
                    // Forwarded on both success and failure, and the user may be null.
                    listener.login(success, msg, user, false);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        if(!success){
                            ToastUtil.show(activity, msg);
                        }else {
                            saveCredentials();
                            dismiss();
                            ListenerManager.getInstance().dispatchEvent(0);
                        }
                    }
                });
            }
        });

        LoadingDialog.showLoadingAfterDismiss(activity,500L);
    }

    /**
     * Stores the current field values under "_name" and "_psd". The EditTexts are read at call
     * time.
     */
    private void saveCredentials() {
        HashMap<String, String> saveParams = new HashMap<>();
        saveParams.put("_name", accountInput.getText().toString()); // 使用常量值
        saveParams.put("_psd", passwordInput.getText().toString()); // 使用常量值
        AppUtil.saveValues(activity, saveParams, "_name", "_psd");
    }

    /**
     * Checks run in a fixed order and stop at the first failure, with one toast: policy accepted,
     * account present and 3–20 characters long, password present and 6–20 characters long.
     * Example: account "ab" with an empty password shows only the account-length message.
     */
    private boolean validateInput() {
        if (!policyAccepted) {
            String message = activity.getString(R.string.gb_login_gamebegin_privacy_policy_check_text);
            ToastUtil.show(activity, message);
            return false;
        }

        if (accountInput.getText() == null || accountInput.getText().length() == 0) {
            String message = activity.getString(R.string.gb_login_name_no_empty);
            ToastUtil.show(activity, message);
            return false;
        }

        if (accountInput.getText().length() < 3 || accountInput.getText().length() > 20) {
            String message = activity.getString(R.string.gb_login_name_wrong_length);
            ToastUtil.show(activity, message);
            return false;
        }

        if (passwordInput.getText() == null || passwordInput.getText().length() == 0) {
            String message = activity.getString(R.string.gb_login_psd_no_empty);
            ToastUtil.show(activity, message);
            return false;
        }

        if (passwordInput.getText().length() < 6 || passwordInput.getText().length() > 20) {
            String message = activity.getString(R.string.gb_login_login_wrong_psd);
            ToastUtil.show(activity, message);
            return false;
        }

        return true;
    }

    /**
     * Unregisters the keyboard-scroll listener, then detaches rootView, so the listener no longer
     * fires for this form.
     */
    private void dismiss(){
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        contentContainer.removeView(rootView);
    }
    private Button submitButton;
    /**
     * Adds the inflated layout over the activity's existing content at full size. Views are then
     * found with activity.findViewById, which searches the whole window, including the new layout.
     */
    protected void initViews() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.gb_login_gamebegin_register_6, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootView, layoutParams);
        // The parent is known only after addContentView; it is kept for dismiss().
        contentContainer = (ViewGroup)rootView.getParent();

        accountInput = (EditText) activity.findViewById(R.id.gb_register_username);
        // With a custom brand, the literal "GameBegin" in the account hint is replaced by the
        // configured brand name.
        if(GlobalState.getInstance().config.customBrand == 1)
        {
            String hint = activity.getString(R.string.gb_login_hint_login_name);
            hint = hint.replace("GameBegin", GlobalState.getInstance().config.brandName);
            accountInput.setHint(hint);
        }
        passwordInput = (EditText) activity.findViewById(R.id.gb_register_psd);
        policyCheckBox = (ImageButton) activity.findViewById(R.id.gb_register_check_box);
        policyCheckBox.setOnClickListener(this);

        ImageButton closeButton = (ImageButton) activity.findViewById(R.id.gb_register_close);
        // When login cannot be closed, the close button is hidden rather than left without a
        // handler.
        if(GlobalState.getInstance().loginClosable)
        {
            closeButton.setOnClickListener(this);
        }else {
            closeButton.setVisibility(View.GONE);
        }
        activity.findViewById(R.id.gb_register_back).setOnClickListener(this);
        activity.findViewById(R.id.gb_register_policy_btn).setOnClickListener(this);
        Button submitBtn = (Button) activity.findViewById(R.id.gb_register_btn);
        submitBtn.setOnClickListener(this);
        submitButton = (Button) activity.findViewById(R.id.gb_register_btn);
        // Keeps the submit button above the keyboard by scrolling the register container.
        scrollOnKeyboard(activity.findViewById(R.id.gb_login_gamebegin_register),submitButton);

        setupEnterKey();
        KeyboardUtil.bindHideKeyboardOnTouch(activity, rootView);

        if(bindMode) {
            submitBtn.setText(activity.getString(R.string.gb_gamebegin_user_bind));
        }
    }

    /**
     * The context must be an Activity because it is cast to one. Policy acceptance starts as true
     * on every call.
     */
    public void show(Context context, GBSDKListener listener, boolean isForBind){
       this.activity = (Activity) context;
       this.listener = listener;
       policyAccepted = true;

       this.bindMode = isForBind;
       initViews();
    }


    @Override
    public void onViewClick(View view) {
        KeyboardUtil.hideKeyboard(activity); // 收起指定键盘
        int id = view.getId();
        if(id==R.id.gb_register_close) {
            dismiss();
            // Close differs from back only in that it also dispatches event 0.
            ListenerManager.getInstance().dispatchEvent(0);
        }else if(id==R.id.gb_register_back) {
            dismiss();
        }else if(id==R.id.gb_register_btn) {
            if(bindMode) {
                doBind();
            }else {
                doRegister();
            }

        }else if(id==R.id.gb_register_check_box) {
            // Keeps the tick image in step with policyAccepted. INVISIBLE keeps the image's layout
            // space.
            policyAccepted = !policyAccepted;
            if(policyAccepted)
            {
                activity.findViewById(R.id.gb_register_check_box_yes).setVisibility(View.VISIBLE);
            }else {
                activity.findViewById(R.id.gb_register_check_box_yes).setVisibility(View.INVISIBLE);
            }
        }else if(id==R.id.gb_register_policy_btn) {
            // Opens the policy page in the SDK's web view.
            WebViewManager.getInstance().showWebView(activity, "http://sdk.example/about-sdkGamePrivacy-lang-en.html");
        }
    }
}
