/*
 * Shows a login form as a full-size view laid over the activity's existing content, and reports
 * the result to a caller's GBSDKListener. show stores the activity and listener, then initViews
 * inflates the form, wires the buttons, fills in saved credentials and starts watching layout
 * changes. A login attempt validates the fields and posts them through LoginRequest. On success it
 * saves the credentials, removes the view and dispatches event 0 through ListenerManager. The
 * register and reset-password pages opened from here register dismissListener, so an event that
 * reaches it also closes this page. onGlobalLayout scrolls the form so the login button stays
 * above the soft keyboard.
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
import com.dorsator.sdk.net.request.account.LoginRequest;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.ApiPaths.AccountAction;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.BaseDialog;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.event.ListenerManager;
import com.dorsator.sdk.util.input.KeyboardUtil;

import java.util.HashMap;

/**
 * The page registers itself as the global-layout listener, so unwatchLayout can remove the same
 * instance it added.
 */
public class LoginPage extends BaseDialog implements ViewTreeObserver.OnGlobalLayoutListener{
	private Activity activity;
	private View scrollView;
	private TextView titleView;
	private EditText usernameInput;

	private EditText passwordInput;

	private Button loginButton;
	private Button retrievePsdButton;
	private ViewGroup container;
	private View loginView;
	private GBSDKListener loginListener;
	private ApiPaths.AccountAction pageType;
	private Button registerButton;
	private View anchorView;
	/**
	 * The same two keys are used by saveCredentials and restoreCredentials, so they must stay in
	 * step for saved values to be found again.
	 */
	private String usernameKey = "_name";
	private String passwordKey = "_psd";
	/**
	 * Added to ListenerManager when this page opens the register or reset page, so an event
	 * dispatched there removes this form as well; dismiss unregisters it again.
	 */
	ListenerManager.Listener dismissListener = new ListenerManager.Listener() {
		public void onEvent(int event) {
			dismiss();
		}
	};
	/**
	 * Keeps both views in fields because onGlobalLayout and unwatchLayout read them later;
	 * initViews calls this once, with the form root and the login button.
	 */
	private void watchKeyboard(View scrollView, View anchorView) {
		this.scrollView = scrollView;
		this.anchorView = anchorView;
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	private void bindEditorAction() {
	    passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	attemptLogin();
	            }
	            // Returning false leaves the IME's own handling of the action in place after the
	            // login attempt.
	            return false;
	        }
	    });
	}
	
	private void attemptLogin() {
		if (validateInput()) {
			requestLogin();
		}
	}
	
	private void requestLogin() {

		HashMap<String, String> postParams = new HashMap<String, String>();
		// Spaces are stripped from the name only after validateInput has counted its length, so "
		// abc " passes as 5 characters and is sent as "abc"; the password is sent unchanged.
		postParams.put("userName", usernameInput.getText().toString().replace(" ", ""));
		postParams.put("password", passwordInput.getText().toString());
		postParams.put("remember", "1");
		new LoginRequest().send(activity, postParams, new GBSDKListener() {
			// UI work is posted to the UI thread, while the caller's listener is called directly
			// on the thread that delivers this callback, before the loading dialog closes.
			public void login(final boolean success,final String text, final GBSDKUserModel user) {
				super.login(success, text, user);
				if (user != null) {
					// The password is read back from the field when the result arrives and stored
					// on the returned user.
					user.psd = passwordInput.getText().toString();
				}
				if (loginListener != null) {
					loginListener.login(success, text, user, false);
				}
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						LoadingDialog.dismissLoading();
						if (!success) {
							ToastUtil.show(activity, text);
						} else {
							// Credentials are saved only on success, then the view is removed, and
							// only then is event 0 dispatched to close any page registered for it.
							saveCredentials();

							dismiss();
							ListenerManager.getInstance().dispatchEvent(0);
						}
					}
				});
			}
		});
		// The loading indicator is requested after the request has been started.
		LoadingDialog.showLoadingAfterDismiss(activity, 500);
	}
	
	/**
	 * Checks run in order and stop at the first failure, which shows one toast: name empty, name
	 * outside 3 to 30 characters, password empty, password outside 6 to 20 characters (both bounds
	 * inclusive). A 2-character name fails the length check; a 21-character password fails the
	 * last check.
	 */
	private boolean validateInput() {
	    boolean ret = false;
	    if (usernameInput.getText() == null || usernameInput.getText().length() == 0) {
	    	String s = activity.getString(R.string.gb_login_name_no_empty);
	    	ToastUtil.show(activity, s);
	    } else if (usernameInput.getText().length() < 3 || usernameInput.getText().length() > 30) {
	    	String s = activity.getString(R.string.gb_login_name_wrong_length);
	    	ToastUtil.show(activity, s);
	    }  else if (passwordInput.getText() == null || passwordInput.getText().length() == 0) {
	    	String s = activity.getString(R.string.gb_login_psd_no_empty);
	    	ToastUtil.show(activity, s);
	    }  else if (passwordInput.getText().length() < 6 || passwordInput.getText().length() > 20) {
	    	String s = activity.getString(R.string.gb_login_login_wrong_psd);
	    	ToastUtil.show(activity, s);
	    } else {
	    	ret = true;
	    }
	    return ret;
	}
	
	
	/**
	 * dismissListener is removed first so a later event cannot call dismiss again; the null check
	 * covers a call before initViews has built the view.
	 */
	private void dismiss() {
		ListenerManager.getInstance().removeListener(dismissListener);
		if (container != null && loginView != null){
			unwatchLayout();
			container.removeView(loginView);
		}
	}
	
	private void saveCredentials() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(usernameKey, usernameInput.getText().toString());
		map.put(passwordKey, passwordInput.getText().toString());
		AppUtil.saveValues(activity, map, usernameKey, passwordKey);
	}
	
	/**
	 * Called from initViews after both inputs are found, so the fields open pre-filled with
	 * whatever saveCredentials last stored.
	 */
	private void restoreCredentials() {
		HashMap<String, String> map = AppUtil.loadValues(activity, usernameKey, passwordKey);
		usernameInput.setText(map.get(usernameKey));
		passwordInput.setText(map.get(passwordKey));
	}
	
	private void unwatchLayout() {
		scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}
	
	protected void initViews() {
		loginView = LayoutInflater.from(activity).inflate(R.layout.gb_login_gamebegin, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// addContentView places the form over the current content; its parent is kept as container
		// so dismiss can remove it.
		activity.addContentView(loginView, lp);
		container = (ViewGroup)loginView.getParent();

		titleView = (TextView)activity.findViewById(R.id.gb_login_title_dis);
		// Only Login and BindEmail change the title; any other value, null included, keeps the
		// layout's own text.
		if (pageType == AccountAction.Login) {
		    String s = activity.getString(R.string.gb_login_title_dis);
		    titleView.setText(s);
		} else if (pageType == AccountAction.BindEmail) {
		    String s = activity.getString(R.string.gb_login_title_emailbind_dis);
		    titleView.setText(s);
		}
		usernameInput = (EditText)activity.findViewById(R.id.gb_login_username);
		// When customBrand is 1, the default brand word in the hint is replaced with the
		// configured brand name.
		if (GlobalState.getInstance().config.customBrand == 1) {
		    String s = activity.getString(R.string.gb_login_hint_login_name);
		    s = s.replace("GameBegin", GlobalState.getInstance().config.brandName);
		    usernameInput.setHint(s);
		}
		passwordInput = (EditText)activity.findViewById(R.id.gb_login_psd);
		loginButton = (Button)activity.findViewById(R.id.gb_gamebegin_login_btn);
		retrievePsdButton = (Button)activity.findViewById(R.id.gb_gamebegin_retrieve_psd_btn);
		registerButton = (Button)activity.findViewById(R.id.gb_gamebegin_register_btn);
		ImageButton closeBtn = (ImageButton)activity.findViewById(R.id.gb_gamebegin_close);
		// loginClosable decides whether the close button is shown at all; the back button is
		// always wired.
		if (GlobalState.getInstance().loginClosable) {
			closeBtn.setOnClickListener(this);
		} else {
			closeBtn.setVisibility(View.GONE);
		}
		activity.findViewById(R.id.gb_gamebegin_back).setOnClickListener(this);
		loginButton.setOnClickListener(this);
		retrievePsdButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		watchKeyboard(loginView, loginButton);
		restoreCredentials();
		bindEditorAction();
		KeyboardUtil.bindHideKeyboardOnTouch(activity, loginView);
	}
	
	public void show(Context context, GBSDKListener listener) {
		activity = (Activity)context;
		loginListener = listener;
		initViews();
	}


	/**
	 * The keyboard is hidden before any action. Close removes the form and dispatches event 0,
	 * while back only removes the form. Forgot-password and register open a new page on top and
	 * register dismissListener, so this form closes when that flow dispatches an event.
	 */
	@Override
	public void onViewClick(View v) {
		KeyboardUtil.hideKeyboard(activity);
		int id = v.getId();

		if (id == R.id.gb_gamebegin_close) {
				dismiss();
            ListenerManager.getInstance().dispatchEvent(0);
		} else if (id == R.id.gb_gamebegin_back) {
				dismiss();
		} else if (id == R.id.gb_gamebegin_login_btn) {
				attemptLogin();
		} else if (id == R.id.gb_gamebegin_retrieve_psd_btn) {
			new RegisterPage().show(activity, loginListener, AccountAction.ResetPsd);
			ListenerManager.getInstance().addListener(dismissListener);
		} else if (id == R.id.gb_gamebegin_register_btn) {
			new AccountRegisterView().show(activity, loginListener, false);
			ListenerManager.getInstance().addListener(dismissListener);
		}

	}
	
	/**
	 * Carried between layout passes, because each pass adds the remaining overlap to the scroll
	 * already applied.
	 */
	private int scrollOffset = 0;

	
	// Scrolls the form so the anchor view stays above the soft keyboard.
	@Override
    public void onGlobalLayout() {
		Rect r = new Rect();
		scrollView.getWindowVisibleDisplayFrame(r);
		int screenHeight = scrollView.getRootView().getHeight();
		// A gap of more than 150 pixels between the root height and the visible bottom is treated
		// as the keyboard being shown.
		int heightDifference = screenHeight - (r.bottom);
		boolean visible = heightDifference > 150;
		if (visible) {
			int[] location = new int[2];
			anchorView.getLocationInWindow(location);
			// Example: visible bottom 1100, anchor bottom 1200, offset 0 gives 1200 - 1100 + 35 =
			// 135. On the next pass the anchor sits at 1065, so 1065 - 1100 + 35 + 135 = 135 and
			// the offset holds steady.
			int bottom = location[1] + anchorView.getHeight();
			// Never negative: the form scrolls up only when the keyboard covers the anchor.
			scrollOffset = Math.max(0, bottom - r.bottom + 35 + scrollOffset);
		} else {
			// When the keyboard is hidden, the offset resets and the form scrolls back to the top.
			scrollOffset = 0;
		}
		scrollView.scrollTo(0, scrollOffset);
	}
}
