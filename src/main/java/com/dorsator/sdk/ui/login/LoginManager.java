/*
 * Drives the SDK's login page and the account actions around it. login() stores the game's
 * listener and, once the remote config is loaded, start() builds loginListener and tries to log in
 * again with the saved user, falling back to a button page built from config.loginList. Taps on
 * that page go through onButtonClick to a provider or a page, which report back to loginListener,
 * or to bindListener while GlobalState.bindMode is set. On success the listener saves the user,
 * fetches the menu, shows the banner, notice page and floating menu, starts periodic reporting and
 * then calls the game back on the UI thread. The activity field is replaced by most public entry
 * points, and every later callback uses whichever activity was stored last.
 */
package com.dorsator.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.request.MenuRequest;
import com.dorsator.sdk.request.PeriodicTmsRequest;
import com.dorsator.sdk.a.login.GuestLoginRequest;
import com.dorsator.sdk.a.login.LogoutRequest;
import com.dorsator.sdk.a.login.PlatformLogin;
import com.dorsator.sdk.net.ApiPaths.AccountAction;
import com.dorsator.sdk.login.facebook.FacebookLogin;
import com.dorsator.sdk.login.google.GoogleLogin;
import com.dorsator.sdk.login.line.LineLogin;
import com.dorsator.sdk.login.twitter.TwitterLogin;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.tracker.ChargeTracker;
import com.dorsator.sdk.ui.floating.FloatingController;
import com.dorsator.sdk.ui.userinfo.UserInfoDialog;
import com.dorsator.sdk.ui.webview.TipsWebViewManager;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.util.AppUtil;
import com.dorsator.sdk.util.BaseDialog;
import com.dorsator.sdk.util.dialog.DialogHelper;
import com.dorsator.sdk.util.toast.ToastUtil;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.event.ListenerManager;
import com.dorsator.sdk.util.locale.LocaleUtil;
import com.dorsator.sdk.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The login page buttons and the close button are given this object as their click listener, so
 * every tap arrives in onViewClick.
 */
public class LoginManager extends BaseDialog {
	private static LoginManager instance;
	private static String TAG = "GBLoginManager";

	/**
	 * Created on the first call under the class lock; every later call returns that same object.
	 */
	public static LoginManager getInstance() {
		if (instance == null) {
		synchronized (LoginManager.class) {
			if (instance == null) {
		          instance = new LoginManager();
     			}
		  }
		}
		return instance;
	}

	/**
	 * Only showWithViewAndListener reads this; while it is true, no user info dialog is created.
	 */
	public boolean disabled;
	/**
	 * Each entry point that takes a Context casts it to Activity, so callers must pass an Activity
	 * or the cast throws ClassCastException.
	 */
	private Activity activity;
	private View loginView;
	/**
	 * Rebuilt by each inflateLoginView; only the first four button slots have a title view.
	 */
	private ArrayList<TextView> titleViews;
	private ArrayList<ImageButton> loginButtons;
	private UserInfoDialog popup;
	/**
	 * The game's listener from login(). It is cleared after a successful result is delivered and
	 * kept after a failure, so a retry from the page still reports to it.
	 */
	private GBSDKListener callbackListener;
	// 游戏设置的登出回调
	public GBSDKListener externalLogoutListener;
	/**
	 * Stays null until setLogoutListener runs; show, showWithView and logout pass it on as it
	 * stands.
	 */
	public GBSDKListener defaultLogoutListener;
	// UI 的回调
	private GBSDKListener loginListener;
	/**
	 * Rebuilt by each showLogin; onButtonClick uses it instead of loginListener while bindMode is
	 * set.
	 */
	private GBSDKListener bindListener;
	/**
	 * Set by login() and cleared by loginListener and by hideLoginView.
	 */
	private boolean loggingIn;

	/**
	 * Registered by refreshLoginButtons and removed by hideLoginView, so it only receives events
	 * while the page is built.
	 */
	private ListenerManager.Listener eventListener = new ListenerManager.Listener() {
		@Override
		public void onEvent(int msg) {
			// 100 时直接点击GameBegin登录按钮
			if (msg == 100) {
				for (int i = 0; i < loginButtons.size(); i++) {
					if (loginButtons.get(i).getTag() == "GameBegin") {
						loginButtons.get(i).performClick();
					}
				}
			} else {
				// 关闭页面
				hideLoginView();
			}
		}
	};
	/**
	 * Stops a second banner from being inflated while one is on screen; hideLoginBanner resets it.
	 */
	private boolean bannerShowing;
	/**
	 * Set by showLogin; bindListener passes the bind result to it.
	 */
	private GBSDKListener pendingListener;
	
	// 显示QL用户绑定框，showRandom是否需要概率显示
	private void showBindAlert(final GBSDKUserModel user,boolean showRandom){
		// With showRandom true, nextInt(5) returns 0 to 4, so the prompt appears about one time in
		// five; with false it always appears for a QL user. A positive answer calls
		// bindGameBegin(null), so only the success toast follows a bind.
		if (user.isQLUser() && (!showRandom || new Random().nextInt(5) == 1)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String hint = activity
							.getString(R.string.gb_gamebegin_user_bind_alert);
					String ok = activity.getString(R.string.gb_privacy_ok);
					String cancel = activity
							.getString(R.string.gb_privacy_cancel);
					DialogHelper.showConfirm(activity, "",
							hint, ok, cancel,
							new GBSDKListener() {
								@Override
								public void message(int button) {
									super.message(button);
									if (button == DialogInterface.BUTTON_POSITIVE) {
										bindGameBegin(null);
									}
								}
							});
				}
			});
		}
	}

	/**
	 * Stores the activity and opens the bind flow at once; the given listener gets the bind result
	 * through message(boolean).
	 */
	public void init(Activity activity, GBSDKListener listener) {
		this.activity = activity;
		bindGameBegin(listener);
	}

	// 显示用户的个人信息界面，不带任何listener回调
	public void show(Context activity) {
		showWithListener(activity, defaultLogoutListener);
	}

	// 显示用户的个人信息界面，最外带一个View，但是不带任何listener回调
	public void showWithView(Context activity, View view) {
		showWithViewAndListener(activity, view, defaultLogoutListener);
	}

	// 显示用户的个人信息界面，最外带一个View，同时带了一个listener回调
	public void showWithViewAndListener(Context activity, View view,
			final GBSDKListener listener) {
		if (this.disabled) {
			return;
		}
		this.activity = (Activity) activity;
		// A new dialog is made on each call; popup keeps only the latest one for dismissPopup.
		popup = new UserInfoDialog((Activity) activity, view, listener);
	}

	// 显示用户的个人信息界面，同时带了一个listener回调
	public void showWithListener(Context activity, final GBSDKListener listener) {
		showWithViewAndListener(activity, null, listener);
	}

	// 界面登录。回调为false表示并没有登录。
	public void login(Context activity, boolean showPopup,
			final GBSDKListener listener) {
		// Repeat calls are ignored while a login is in progress; loginListener clears the flag
		// when a result arrives, and hideLoginView when the page closes.
		if (this.loggingIn == true) {
			return;
		}
		this.loggingIn = true;
		this.activity = (Activity) activity;
		this.callbackListener = listener;
		// Read later by inflateLoginView to decide whether the close button is shown.
		GlobalState.getInstance().loginClosable = showPopup;
		if (GlobalState.getInstance().config.loaded == false) {
			// start() is not called on this path; the pendingLogin flag records that a login was
			// asked for before the config arrived.
			GlobalState.getInstance().pendingLogin = true;
		} else {
			// 载入GB后台登录配置
			start();
		}
	}

	@Override
	public void onViewClick(View view) {
		onButtonClick(view);
	}

	// 设置登出的回调
	public void setLogoutListener(GBSDKListener listener) {
		this.externalLogoutListener = listener;
		// Wraps the game's listener: it tears down the floating menu, passes logout(true) on
		// whatever success value it got, then runs LocaleUtil.init again.
		this.defaultLogoutListener = new GBSDKListener() {
			@Override
			public void logout(boolean success) {
				super.logout(success);
				FloatingController.getInstance().onDestroy();
				if (externalLogoutListener != null) {
					externalLogoutListener.logout(true);
				}
				LocaleUtil.init(activity);
			}
		};
	}

	/**
	 * The order matters, since autoLogin passes loginListener to PlatformLogin and needs it built
	 * first.
	 */
	public void start() {
		// 环境准备好了之后才进行调用
		createLoginListener();
		autoLogin();
	}

	public void openUserCenter(Context activity) {
		this.activity = (Activity) activity;
		// The URL comes from GlobalState under the key "user"; openFeedback does the same with
		// "feedback".
		String url = GlobalState.getInstance().getUrl("user");
		WebViewManager.getInstance()
				.showWebView((Activity) activity, url);
	}
	
	public void logout(Context activity) {
		logoutUser(activity, defaultLogoutListener);
	}
	
	/**
	 * Needs GlobalState.user to be set with a non-null logintype. Local state is cleared right
	 * after the request is sent, without waiting for the server's answer, and the provider is
	 * matched on logintype ignoring case.
	 */
	public void logoutUser(Context activity, GBSDKListener listener) {
		this.activity = (Activity) activity;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", GlobalState.getInstance().user.uid);
		map.put("token", GlobalState.getInstance().user.token);
		
		// 向服务端发送logout消息
		new LogoutRequest().send(activity, map, listener);
		// 清理第三方的缓存
		String logintype = GlobalState.getInstance().user.logintype;
		if (logintype.equalsIgnoreCase("Facebook")) {
			FacebookLogin.getInstance().logout();
		} else if (logintype.equalsIgnoreCase("GooglePlay")) {
			GoogleLogin.getInstance().logout();
		}else if (logintype.equalsIgnoreCase("Line")) {
			LineLogin.getInstance().logout();
		}else if (logintype.equalsIgnoreCase("Twitter")) {
			TwitterLogin.getInstance().logout();
		}
		// 设置当前用户为未登录状态
		GlobalState.getInstance().loggedIn = false;
		// 清理本地缓存
		AppUtil.clearUser(this.activity);
	}
	
	public void bindGameBegin(GBSDKListener listener) {
		// bindMode has to be set before showLogin, because refreshLoginButtons and onButtonClick
		// read it to show the bind title, drop Guest and route taps to bindListener. The listener
		// may be null.
		GlobalState.getInstance().bindMode = true;
		showLogin(new GBSDKListener() {
			@Override
			public void message(boolean bindSuccess) {
				super.message(bindSuccess);
				// 绑定成功Toast提示
				if (bindSuccess)
					showBindSuccess();
				if (listener != null)
					listener.message(bindSuccess);
			}
		});
	}

	public void dismissPopup() {
		if (popup != null) {
			popup.dismissUserInfo();
		}
	}

	public void openFeedback(Context activity) {
		this.activity = (Activity) activity;
		String url = GlobalState.getInstance().getUrl("feedback");
		WebViewManager.getInstance()
				.showWebView((Activity) activity, url);
	}

	/**
	 * Posted to the UI thread. When no page is shown, the views are left alone, but bindMode and
	 * loggingIn are still cleared.
	 */
	public void hideLoginView() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loginView != null) {
					((ViewGroup) loginView.getParent()).removeView(loginView);
					loginView = null;
					ListenerManager.getInstance().removeListener(eventListener);
				}
				GlobalState.getInstance().bindMode = false;
				// A closed page ends the login it showed, so a later login() runs again.
				loggingIn = false;
			}
		});
	}
	
	public void openNoticePage(Context activity) {
		this.activity = (Activity) activity;
		// Shows the bulletin every time, unlike scheduleNoticePage, which first asks
		// AppUtil.shouldShowNotice.
		String url = GlobalState.getInstance().config.bulletinUrl;
		new TipsWebViewManager().show((Activity) activity, url);
	}
	
	/**
	 * Builds a fresh bindListener that reports to the given listener, then builds the page.
	 */
	private void showLogin(GBSDKListener listener) {
		this.pendingListener = listener;
		createBindListener();

		LocaleUtil.init(activity);
		refreshLoginButtons();
	}

	private void onButtonClick(View view) {
		// Tags come from refreshLoginButtons; a view with no tag is ignored.
		String tag = (String) view.getTag();
		if (tag != null) {
			GBSDKListener listener = null;
			Logger.debug(TAG, tag);
			// Provider logins get bindListener in bind mode, while Guest always uses loginListener
			// and GameBegin picks its own page for each mode.
			listener = loginListener;
			if (GlobalState.getInstance().bindMode) {
				listener = bindListener;
			}
			switch (tag) {
			case "Facebook":
				FacebookLogin.getInstance().login(activity, listener);
				break;
			case "GooglePlay":
				GoogleLogin.getInstance().login(activity, listener);
				break;
			case "GameBegin":
				if (GlobalState.getInstance().bindMode) {
					// In bind mode GameBegin opens registration with the BindEmail action instead
					// of the login page.
					new RegisterPage().show(activity, bindListener,
							AccountAction.BindEmail);
				} else {
					new LoginPage().show(activity, loginListener);
				}
				break;
			case "Line":
				LineLogin.getInstance().login(activity, listener);
				break;
			case "Guest":
				LoadingDialog.showLoading(activity);
				new GuestLoginRequest().send(activity, loginListener);
				break;
			case "Twitter":
				TwitterLogin.getInstance().login(activity, listener);
				break;
			case "Close":
				hideLoginView();
				break;
			default:
				Logger.debug(TAG, "未知选项" + tag);
				break;
			}

		}
	}
	
	/**
	 * Copies the saved user into GlobalState even when it is null. A saved user with a non-empty
	 * uid is logged in again with its uid and token behind a loading dialog; otherwise the button
	 * page is shown.
	 */
	private void autoLogin() {
		GBSDKUserModel lastUser = AppUtil.loadUser(this.activity);
		GlobalState.getInstance().user = lastUser;
		
		if (lastUser != null && lastUser.uid != null && lastUser.uid.length() > 0) {
			GlobalState.getInstance().user = lastUser;
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", lastUser.uid);
			params.put("token", lastUser.token);
			new PlatformLogin().login(params, loginListener);
		
			LoadingDialog.showLoadingAfterDismiss(this.activity,0L);
		} else {
			refreshLoginButtons();
		}
	}

	private void createLoginListener() {
		// loggedin tells the two paths apart: true for a result about the already saved user,
		// false for a login made from the page.
		this.loginListener = new GBSDKListener() {
			@Override
			public void login(final boolean success, final String msg, GBSDKUserModel user,
					boolean loggedin) {
				super.login(success, msg, user, loggedin);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadingDialog.dismissLoading();
					}
				});
				// A failed login of the saved user rebuilds the page and returns early. The game
				// callback is skipped and loggingIn stays set until the page is closed.
				if (loggedin){
					if (!success){
						// 重新显示登录界面
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLoginButtons();
							}
						});
						return;
					}else{
						// 使用当前已保存的用户
						user = GlobalState.getInstance().user;
						showBindAlert(user,true);
					}
				}else{
					if (success) {
						//关闭登录页
						hideLoginView();
						// 第一次获得user
						GlobalState.getInstance().user = user;
						// 保存到本地
						try {
							// A failed save is only printed; the login still goes on as a success.
							AppUtil.saveUser(activity, user);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						showBindAlert(user,false);
					}
				}
				if (success) {
					// 登陆成功
					GlobalState.getInstance().loggedIn = true;
					MenuRequest request = new MenuRequest();
					HashMap<String, String> params = new HashMap<String, String>();
					// With a null user the menu is fetched with empty params and ChargeTracker
					// keeps its old uid.
					if (user != null) {
						params.put("uid", user.uid);
						// 为充值Tracker设置本次登录用户的uid
						ChargeTracker.getInstance().setUid(user.uid);
					}
					request.fetchMenu(activity, params);
					// Banner, notice and floating menu touch views, so they run on the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							showLoginBanner();
							scheduleNoticePage();
							FloatingController.getInstance().show(GlobalState.getInstance().config.menuViewX, GlobalState.getInstance().config.menuViewY);
						};
					});
					// 开始汇报登录状态
					reportLogin();
				} else {
					// 登陆失败
					GlobalState.getInstance().loggedIn = false;
				}

				// Posted to the UI thread; callbackListener is set to null there only on success,
				// so after a failure the same listener hears the next attempt.
				if (callbackListener != null) {
					final GBSDKUserModel finalUser = user;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callbackListener.login(success, msg, finalUser);
							if (success)
								callbackListener = null;
						}
					});
				}
				// Cleared on the calling thread at once, before the posted callback runs.
				loggingIn = false;
			}
		};
	}

	/**
	 * Reads uid from GlobalState.user, which both success paths in loginListener leave set.
	 */
	private void reportLogin() {
		PeriodicTmsRequest request = new PeriodicTmsRequest();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", GlobalState.getInstance().user.uid);
		params.put("gameId", GlobalState.getInstance().gameId);
		request.start(activity, params);
	}

	/**
	 * Closes the page first; hideLoginView also clears bindMode, but on the UI thread, so bindMode
	 * is cleared here too right after the listener is notified.
	 */
	private void createBindListener() {
		this.bindListener = new GBSDKListener() {
			@Override
			public void message(boolean bindSuccess) {
				super.message(bindSuccess);
				hideLoginView();
				if (pendingListener != null)
					pendingListener.message(bindSuccess);
				// 绑定完拉倒
				GlobalState.getInstance().bindMode = false;
			}
		};
	}

	private void showBindSuccess() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String hint = activity
						.getString(R.string.gb_gamebegin_user_bind_success);
				ToastUtil.show(activity, hint);
			}
		});
	}

	/**
	 * Adds a full-screen view over the activity's content on each call. Lookups go through the
	 * activity, not loginView, so they find views in the whole window.
	 */
	private void inflateLoginView() {
		loginView = LayoutInflater.from(activity).inflate(
				R.layout.gb_login_main, null);
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		activity.addContentView(loginView, params);
		// 关闭按钮
		ImageButton closeButton = (ImageButton) activity
				.findViewById(R.id.gb_login_close);

		// The close button stays visible when the caller made the page closable or while binding.
		if (!GlobalState.getInstance().loginClosable && !GlobalState.getInstance().bindMode) {
			closeButton.setVisibility(View.GONE);
		} else {
			closeButton.setOnClickListener(this);
		}

		// 7个登录按钮
		activity.findViewById(R.id.gb_login_id1_btn).setOnClickListener(this);
		activity.findViewById(R.id.gb_login_id2_btn).setOnClickListener(this);
		activity.findViewById(R.id.gb_login_id3_btn).setOnClickListener(this);
		activity.findViewById(R.id.gb_login_id4_btn).setOnClickListener(this);
		activity.findViewById(R.id.gb_login_id5_btn).setOnClickListener(this);
		activity.findViewById(R.id.gb_login_id6_btn).setOnClickListener(this);
		activity.findViewById(R.id.gb_login_id7_btn).setOnClickListener(this);

		this.titleViews = new ArrayList<TextView>();
		this.loginButtons = new ArrayList<ImageButton>();
		this.loginButtons.add((ImageButton) activity
				.findViewById(R.id.gb_login_id1_btn));
		this.loginButtons.add((ImageButton) activity
				.findViewById(R.id.gb_login_id2_btn));
		this.loginButtons.add((ImageButton) activity
				.findViewById(R.id.gb_login_id3_btn));
		this.loginButtons.add((ImageButton) activity
				.findViewById(R.id.gb_login_id4_btn));
		this.loginButtons.add((ImageButton) activity
				.findViewById(R.id.gb_login_id5_btn));
		this.loginButtons.add((ImageButton) activity
				.findViewById(R.id.gb_login_id6_btn));
		this.loginButtons.add((ImageButton) activity
				.findViewById(R.id.gb_login_id7_btn));
		this.titleViews.add((TextView) activity
				.findViewById(R.id.gb_login_id1_title));
		this.titleViews.add((TextView) activity
				.findViewById(R.id.gb_login_id2_title));
		this.titleViews.add((TextView) activity
				.findViewById(R.id.gb_login_id3_title));
		this.titleViews.add((TextView) activity
				.findViewById(R.id.gb_login_id4_title));

		// The debug panel is shown when logging or debug is on, with its checkboxes set from those
		// two flags.
		if (GlobalState.getInstance().logEnabled || GlobalState.getInstance().debug) {
			activity.findViewById(R.id.gb_sdk_test)
					.setVisibility(View.VISIBLE);
			((CheckBox) activity.findViewById(R.id.gb_sdk_isdebug))
					.setChecked(GlobalState.getInstance().debug);
			((CheckBox) activity.findViewById(R.id.gb_sdk_islog))
					.setChecked(GlobalState.getInstance().logEnabled);
		}
	}

	/**
	 * Fills seven slots in config.loginList order, so the list must hold at most seven entries.
	 * Example: [Guest, Facebook, GameBegin] in bind mode becomes [Facebook, GameBegin]; slots 0
	 * and 1 get icons and titles, the rows of slots 2 and 3 are hidden, slots 4 to 6 are hidden,
	 * and the separator goes because two is at most four.
	 */
	private void refreshLoginButtons() {
		ListenerManager.getInstance().addListener(this.eventListener);
		// 显示登录页
		inflateLoginView();
		// 统一把原有的图标拿过来
		@SuppressWarnings("unchecked")
		ArrayList<String> buttons = (ArrayList<String>) GlobalState.getInstance().config.loginList
				.clone();
		// 如果是绑定页，要排除游客选型
		if (GlobalState.getInstance().bindMode) {
			TextView loginTitleTextview = (TextView) activity
					.findViewById(R.id.gb_login_with_text);
			loginTitleTextview
					.setText(activity.getString(R.string.gb_gamebegin_bind_type));
			// Walks backwards so removing an entry does not shift the entries still to be checked.
			// The clone above keeps these removals out of config.loginList.
			for (int i = buttons.size() - 1; i >= 0; i--) {
				String key = buttons.get(i);
				if (key.equalsIgnoreCase("Guest")) {
					buttons.remove(key);
				}
			}
		}
		// 循环添加列表中的图标
		for (int i = 0; i < buttons.size(); i++) {
			String key = buttons.get(i);
			ImageButton button = this.loginButtons.get(i);
			// 设置图标
			switch (key) {
			case "Guest":
				button.setImageResource(R.drawable.gb_login_guest);
				button.setTag("Guest");
				break;
			case "Facebook":
				button.setImageResource(R.drawable.gb_login_facebook);
				button.setTag("Facebook");
				break;
			case "GooglePlay":
				button.setImageResource(R.drawable.gb_login_googleplay);
				button.setTag("GooglePlay");
				break;
			case "GameBegin":
				button.setImageResource(R.drawable.gb_login_gamebegin);
				button.setTag("GameBegin");
				break;
			case "Twitter":
				button.setImageResource(R.drawable.gb_login_twitter);
				button.setTag("Twitter");
				break;
			case "Line":
				button.setImageResource(R.drawable.gb_login_line);
				button.setTag("Line");
				break;
			}

			// 前四个都是主图标
			if (i < 4) {
				// 设置文本
				TextView text = this.titleViews.get(i);
				// Titles default to the raw key; Wechat and Guest use string resources, and
				// GameBegin uses the configured title when customTitleType is 1.
				String title = key;
				if (key.equalsIgnoreCase("Wechat")) {
					title = activity.getString(R.string.gb_login_wx);
				} else if (key.equalsIgnoreCase("Guest")) {
					title = activity.getString(R.string.gb_login_guest);
				} else if (key.equalsIgnoreCase("GameBegin")
						&& GlobalState.getInstance().config.customTitleType == 1) {
					title = GlobalState.getInstance().config.customTitle;
				}
				text.setText(title);
			}
		}

		// 把多余的图标隐藏掉
		for (int i = buttons.size(); i < 7; i++) {
			ImageButton button = this.loginButtons.get(i);
			// For the first four slots the button's parent view is hidden instead of the button.
			if (i < 4) {
				View row = (View) button.getParent();
				row.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.GONE);
			}
		}

		// 如果只有一行要把那个间隔去掉
		if (buttons.size() <= 4) {
			View line = activity.findViewById(R.id.gb_login_seperate_line);
			line.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from loginListener on the UI thread. The Handler made there posts the removal back to
	 * that thread 3000 ms later.
	 */
	private void showLoginBanner() {
		if (!this.bannerShowing) {
			this.bannerShowing = true;
			// When userName is null, string concatenation turns it into "null" in the banner text.
			String username = GlobalState.getInstance().user.userName;
			ViewGroup content = (ViewGroup) activity
					.findViewById(android.R.id.content);
			LayoutInflater.from(activity).inflate(
					R.layout.gb_user_logined_banner, content, true);

			TextView textview = (TextView) activity
					.findViewById(R.id.gb_login_success_banner_text);
			textview.setText(username + " "
					+ activity.getString(R.string.gb_login_success));

			LinearLayout banner = (LinearLayout) activity
					.findViewById(R.id.gb_login_success_banner_linearlayout);
			Animation anim = AnimationUtils.loadAnimation(
					activity.getApplicationContext(),
					R.anim.gb_login_banner_anim);
			banner.startAnimation(anim);

			// 3秒后，移除动画以及它的的view
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					hideLoginBanner();
				}
			}, 3000);
		}
	}

	/**
	 * Removing the banner lets a later successful login inflate it again; a missing view is
	 * skipped.
	 */
	private void hideLoginBanner() {
		this.bannerShowing = false;
		View view = activity
				.findViewById(R.id.gb_login_success_banner_linearlayout);
		if (view != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Runs 1000 ms after a successful login. AppUtil decides whether this URL is due, and the page
	 * is marked as shown right after it is opened.
	 */
	private void scheduleNoticePage() {
		// 1秒后。
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String url = GlobalState.getInstance().config.bulletinUrl;
				if (url != null && AppUtil.shouldShowNotice(activity, url)) {
					new TipsWebViewManager().show(activity, url);
					AppUtil.markNoticeShown(activity, url);
				}
			}
		}, 1000);
	}

}
