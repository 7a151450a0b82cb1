/*
 * Runs the email step shared by registration, password reset, email change and email binding: the
 * user enters an email, requests a code, then submits the code. show records the action type and
 * starts with the policy box checked, and initViews builds the form on top of the activity.
 * sendVerifyCode posts the email and the type's code through SendCodeRequest; on success, a
 * 60-second countdown replaces the send button. verifyCode checks the policy box, email and code,
 * then posts them through VerifyCodeRequest. On success it stops the countdown and opens
 * PasswordRegisterView with the same email, code and type, registering dismissListener so a later
 * ListenerManager event closes this page too. A global-layout listener keeps the verify button
 * above the soft keyboard.
 */
package com.dorsator.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.dorsator.sdk.net.request.account.SendCodeRequest;
import com.dorsator.sdk.net.request.account.VerifyCodeRequest;
import com.dorsator.sdk.net.ApiPaths.AccountAction;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.util.BaseDialog;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.ValidateUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.event.ListenerManager;
import com.dorsator.sdk.util.input.KeyboardUtil;

import java.util.HashMap;

/**
 * 用戶输入email地址的提交页面 
 *
 */
public class RegisterPage extends BaseDialog {

	private Activity activity;
	private TextView titleView;
	private EditText emailInput;

	private EditText codeInput;
	private GBSDKListener listener;
	private Button sendCodeButton;
	private ViewGroup container;
	private View registerView;
	private Button verifyButton;
	private ImageButton checkBox;
	private AccountAction pageType;
	/**
	 * While true, both the verify button and the keyboard's Done action do nothing.
	 */
	private boolean bindMode;
	/**
	 * Privacy-policy checkbox state: set to true by show and toggled by the checkbox; verifyCode
	 * refuses to proceed while it is false.
	 */
	private boolean agreed;
	private String email;
	private String code;
	/**
	 * Counts countdown ticks since the last start; stopCountdown resets it to 0.
	 */
	private int elapsedSeconds = 0;
	private TextView countdownText;
	private String resendText;
	
	
	/**
	 * Receives the what = 1 message from countdownTask and stops the countdown; any other message
	 * is ignored.
	 */
	final Handler countdownHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				stopCountdown();
				break;

			default:
				break;
			}
		};
	};

	Handler uiHandler = new Handler();
	/**
	 * Each tick increments the count, shows resendText with the seconds left, and reposts itself
	 * one second later. The first tick moves 0 to 1 and shows "(59)". The tick that starts at 59
	 * also sends the stop message, shows "(0)" and reposts. The stop message is queued ahead of
	 * that delayed repost, so stopCountdown removes the repost before it runs.
	 */
	Runnable countdownTask = new Runnable() {
		public void run() {
			if (elapsedSeconds >= 59) {
				Message message = new Message();
				message.what = 1;
				countdownHandler.sendMessage(message);
			}
			elapsedSeconds++;
			final String text = resendText + "(" + (60 - elapsedSeconds) + ")";
            Log.e("CutDownTime", text);
			countdownText.setText(text);
			uiHandler.postDelayed(this, 1000);
		}
	};

	ListenerManager.Listener dismissListener = new ListenerManager.Listener() {
		public void onEvent(int event) {
			dismiss();
		}
	};
	/**
	 * Kept in a field so dismiss can remove the exact listener instance that was added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	// Scrolls the form so the anchor view stays above the soft keyboard.
	private void watchKeyboard(final View scrollView, final View anchorView) {
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
		    public void onGlobalLayout() {
				Rect r = new Rect();
				scrollView.getWindowVisibleDisplayFrame(r);
				int screenHeight = scrollView.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom);
				// A gap of more than 150 pixels between the root height and the visible bottom is
				// treated as the keyboard being shown.
				boolean visible = heightDifference > 150;
				if (visible) {
					int[] location = new int[2];
					anchorView.getLocationInWindow(location);
					// Positive when the keyboard covers the anchor. Example: anchor bottom 1200
					// and visible bottom 1100 give an overlap of 100, and a scroll of 100 + 35 =
					// 135 from 0.
					int overlap = location[1] + anchorView.getHeight() - r.bottom;
					// Never negative: the form scrolls up only when the keyboard covers the anchor.
					scrollOffset = Math.max(0, overlap + 35 + scrollOffset);
				} else {
					scrollOffset = 0;
				}
				scrollView.scrollTo(0, scrollOffset);
			}
		});
	}
	
	private void bindEditorAction() {
	    codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Done starts verification unless bindMode is set; returning false keeps the IME's
	            // own handling.
	            if (actionId == EditorInfo.IME_ACTION_DONE && !bindMode) {
	            	verifyCode();
	            }
	            return false;
	        }
	    });
	}
	
	/**
	 * The email is validated first, and the loading dialog appears only once the request is about
	 * to be sent.
	 */
	private void sendVerifyCode() {
		if (!isEmailValid()) {
			return;
		}
		LoadingDialog.showLoadingAfterDismiss(activity, 0);
		Log.i("mType = ", "----------------------------");
		Log.i("mType = ", pageType + "");
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("email", emailInput.getText().toString().replace(" ", ""));
		// pageType must already be set, as show does before initViews; its code tells the server
		// which flow the code is for.
		postParams.put("type", pageType.getCode() + "");
		
		new SendCodeRequest().send(activity, postParams, new GBSDKListener() {
			public void message(final boolean success, final String text) {
				super.message(success, text);
				// The server's text is shown as a toast for either outcome, but the countdown
				// starts only on success.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						LoadingDialog.dismissLoading();
						ToastUtil.show(activity,  text);
						if (success) {
							startCountdown();
						}
					}
				});
			}
		});
	}
	
	/**
	 * The send button is hidden so no new code can be requested until the countdown ends. Posting
	 * only queues the first tick, so resendText, assigned afterwards on the same thread, is set
	 * before that tick reads it.
	 */
	private void startCountdown() {
	    Log.e("CutDownTime", "CutDownTime");
		countdownText.setVisibility(View.VISIBLE);
		sendCodeButton.setVisibility(View.GONE);
		uiHandler.postDelayed(countdownTask, 0);
		 resendText = activity.getResources().getString(R.string.gb_login_gamebegin_resend_verifycode);
		 
	}
	
	/**
	 * Restores the send button, resets the count and removes any pending tick. It is reached from
	 * the handler message, from a successful verification and from dismiss.
	 */
	private void stopCountdown() {
		countdownText.setVisibility(View.GONE);
		sendCodeButton.setVisibility(View.VISIBLE);
		elapsedSeconds = 0;
		if (uiHandler != null && countdownTask != null) {
			uiHandler.removeCallbacks(countdownTask);
		}
		
	}

	/**
	 * Checks run in order, agreement then email then code, and each failure shows one toast and
	 * stops.
	 */
	private void verifyCode() {
		if (!agreed) {
			ToastUtil.show(activity, activity.getString(R.string.gb_login_gamebegin_privacy_policy_check_text));
			return;
		}
		if (!isEmailValid() || !isCodeFilled()) {
			return;
		}
		LoadingDialog.showLoadingAfterDismiss(activity, 0);
		HashMap<String, String> postParams = new HashMap<String, String>();
		// Email and code are kept in fields with spaces stripped, because openNextStep passes them
		// on to the password page.
		email = emailInput.getText().toString().replace(" ", "");
		code = codeInput.getText().toString().replace(" ", "");
		postParams.put("email", email);
		postParams.put("code", code);
		postParams.put("type", pageType.getCode() + "");
		new VerifyCodeRequest().send(activity, postParams, new GBSDKListener() {
			public void message(final boolean success, final String text) {
				super.message(success, text);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						LoadingDialog.dismissLoading();
						// On failure the server text is shown and the countdown keeps running, so
						// the user can retry with the same code.
						if (success) {
							stopCountdown();
							openNextStep();
						} else {
		                    ToastUtil.show(activity, text);

						}
					}
				});
			}
		});
	}
	
	/**
	 * The password page receives the same listener and action type, and this page registers
	 * dismissListener so it closes on the next dispatched event.
	 */
	private void openNextStep() {
		new PasswordRegisterView().show(activity, listener, email, code, pageType);
		ListenerManager.getInstance().addListener(dismissListener);
	}
	
	/**
	 * Spaces are removed before the check, so a code of only spaces counts as empty.
	 */
	private boolean isCodeFilled() {
	    String s = codeInput.getText().toString();
	    s = s.replace(" ", "");
	    if (s == null || s.length() == 0) {
	    	String text = activity.getString(R.string.gb_login_gamebegin_verifycode_not_null);
	    	ToastUtil.show(activity, text);
	    	return false;
	    }
	    return true;
	}
	
	/**
	 * ValidateUtil.isEmail is given the raw text, while sendVerifyCode and verifyCode send it with
	 * spaces stripped.
	 */
	private boolean isEmailValid() {
	    if (emailInput.getText() == null || emailInput.getText().length() == 0 || !ValidateUtil.isEmail(emailInput.getText().toString()) ) {
	    	String text = activity.getString(R.string.gb_login_retrieve_input_cerrect_email);
	    	ToastUtil.show(activity, text);
	    	return false;
	    }
	    return true;
	}
	
	/**
	 * Removes the layout listener before the view, then stops the countdown so no tick keeps
	 * updating the removed view.
	 */
	private void dismiss() {
		registerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		container.removeView(registerView);
		stopCountdown();
	}
	
	protected void initViews() {
		registerView = LayoutInflater.from(activity).inflate(R.layout.gb_login_gamebegin_register, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		activity.addContentView(registerView, lp);
		// The parent that addContentView attached the form to; dismiss removes the form from it.
		container = (ViewGroup)registerView.getParent();
		
		titleView = (TextView)activity.findViewById(R.id.gb_rigister_title_dis);
		// Each supported action gets its own title; any other value keeps the layout's text.
		if (pageType == AccountAction.RigisterEmail) {
		    String s = activity.getString(R.string.gb_login_title_emailregister_dis);
		    titleView.setText(s);
		} else if (pageType == AccountAction.ResetPsd) {
		    String s = activity.getString(R.string.gb_login_title_emailpsdchange_dis);
		    titleView.setText(s);
		} else if (pageType == AccountAction.ChangeEmail) {
		    String s = activity.getString(R.string.gb_login_title_emailchange_dis);
		    titleView.setText(s);
		} else if (pageType == AccountAction.BindEmail) {
		    String s = activity.getString(R.string.gb_login_title_emailbind_dis);
		    titleView.setText(s);
		}
		
		emailInput = (EditText)activity.findViewById(R.id.gb_register_email);
		// When customBrand is 1, the default brand word in the email hint is replaced with the
		// configured brand name.
		if (GlobalState.getInstance().config.customBrand == 1) {
		    String s = activity.getString(R.string.gb_login_gamebegin_hint_email);
		    s = s.replace("GameBegin", GlobalState.getInstance().config.brandName);
		    emailInput.setHint(s);
		}
		codeInput = (EditText)activity.findViewById(R.id.gb_register_verifycode);
		checkBox = (ImageButton)activity.findViewById(R.id.gb_register_check_box);
		checkBox.setOnClickListener(this);
		ImageButton closeBtn = (ImageButton)activity.findViewById(R.id.gb_register_close);
		if (GlobalState.getInstance().loginClosable) {
			closeBtn.setOnClickListener(this);
		} else {
			closeBtn.setVisibility(View.GONE);
		}
		activity.findViewById(R.id.gb_register_back).setOnClickListener(this);
		activity.findViewById(R.id.gb_register_policy_btn).setOnClickListener(this);
		activity.findViewById(R.id.gb_rigister_get_verifycode_btn).setOnClickListener(this);
		
		sendCodeButton = (Button) activity.findViewById(R.id.gb_rigister_get_verifycode_btn);
		sendCodeButton.setOnClickListener(this);
		countdownText = (TextView) activity.findViewById(R.id.gb_send_verifycode_text);
		verifyButton = (Button) activity.findViewById(R.id.gb_register_code_verify_btn);
		verifyButton.setOnClickListener(this);
		// The form root is looked up by id as the scroll target, and the verify button is the view
		// kept above the keyboard.
		watchKeyboard(activity.findViewById(R.id.gb_login_gamebegin_register), verifyButton);
		bindEditorAction();
		KeyboardUtil.bindHideKeyboardOnTouch(activity, registerView);
		if (bindMode) {
			activity.getString(R.string.gb_gamebegin_user_bind);
		}
	}
	
	/**
	 * agreed starts true, so the policy box begins checked; pageType is set before initViews
	 * because the title depends on it.
	 */
	public void show(Context context, GBSDKListener listener, AccountAction type) {
		activity = (Activity)context;
		this.listener = listener;
		agreed = true;
		pageType = type;
		initViews();
	}


	/**
	 * The keyboard is hidden before any action. Close removes the page and dispatches event 0,
	 * which also closes pages that registered dismissListener, such as the login page. Back only
	 * removes this page. The checkbox toggles agreed, and INVISIBLE hides the tick while keeping
	 * its space.
	 */
	@Override
	public void onViewClick(View v) {
		KeyboardUtil.hideKeyboard(activity);
		int id = v.getId();
		if (id == R.id.gb_register_close) {
				dismiss();
            ListenerManager.getInstance().dispatchEvent(0);
		} else if (id == R.id.gb_register_back) {
				dismiss();
		} else if (id == R.id.gb_register_code_verify_btn) {
			if (!bindMode) {
				verifyCode();
			}
		} else if (id == R.id.gb_register_check_box) {
			agreed = !agreed;
			if (agreed) {
			    activity.findViewById(R.id.gb_register_check_box_yes).setVisibility(View.VISIBLE);
			} else {
			    activity.findViewById(R.id.gb_register_check_box_yes).setVisibility(View.INVISIBLE);
			}
		} else if (id == R.id.gb_register_policy_btn) {
			WebViewManager.getInstance().showWebView(activity, "http://privacy.example/about-sdkGamePrivacy-lang-en.html");
		} else if (id == R.id.gb_rigister_get_verifycode_btn) {
			sendVerifyCode();
		}
	}
	
	
	/**
	 * Carried between layout passes, because each pass adds the remaining overlap to the scroll
	 * already applied.
	 */
	private int scrollOffset = 0;


}
