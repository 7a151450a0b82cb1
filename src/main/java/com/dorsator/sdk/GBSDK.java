/*
 * Public entry point for games: a lazily created singleton that records the game Activity and
 * forwards each request to the SDK's managers. initSDK stores the Activity in mContext and puts
 * the game ID, channel and debug flag into GlobalState. It then starts the config request, the
 * tracker setup and the update check. Lifecycle, permission-result and activity-result callbacks
 * are handed to the tracker, permission helpers and login, web view and purchase handlers. Several
 * methods use mContext instead of a passed Activity, so initSDK, or setLanguage(Activity, String),
 * must be called first.
 */
package com.dorsator.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.dorsator.sdk.request.ConfigRequest;
import com.dorsator.sdk.request.UpdateRequest;
import com.dorsator.sdk.iap.ChargeManager;
import com.dorsator.sdk.iap.GoogleIapManager;
import com.dorsator.sdk.login.facebook.FacebookLogin;
import com.dorsator.sdk.login.google.GoogleLogin;
import com.dorsator.sdk.login.line.LineLogin;
import com.dorsator.sdk.login.twitter.TwitterLogin;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.tracker.ChargeTracker;
import com.dorsator.sdk.ui.floating.FloatingController;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.privacy.PrivacyDialog;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.ui.webview.jsjava.GBCharge;
import com.dorsator.sdk.ui.webview.jsjava.UploadConstants;
import com.dorsator.sdk.util.dialog.DialogHelper;
import com.dorsator.sdk.util.locale.LocaleUtil;
import com.dorsator.sdk.util.log.Logger;
import com.dorsator.sdk.util.permission.PermissionUtil;
import com.dorsator.sdk.util.screen.ScreenAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能作用：SDK管理类
 */

public class GBSDK {

    /**
     * Created on the first getInstance call, with no locking around the null check.
     */
    private static GBSDK mInstance = null;

    public static GBSDK getInstance() {
        if (mInstance == null) {
            mInstance = new GBSDK();
        }
        return mInstance;
    }

    /**
     * Permission callback shared by every request made through this class. Code 103, marked as the
     * payment permission, only logs; every other code is ignored.
     */
    private static PermissionUtil.PermissionCallback mPermissionGrant = new PermissionUtil.PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                // 支付权限请求码
                case 103:
                    Log.i("FortumoActivity", "CODE_PAY_PERMISSION grant");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Activity recorded by initSDK or by the first setLanguage(Activity, String); it stays null
     * until one of them runs. Methods that take no Activity of their own use it.
     */
    private Activity mContext;

    /**
     * Static, so it can be shown before getInstance or initSDK.
     */
    public static void privacyPolicy(Activity activity, boolean check, String url, GBSDKListener listener) {
        new PrivacyDialog(activity, check, listener);
    }

    /**
     * 初始化CP应用的SDK并设置语言
     *
     * @param activity 游戏入口Activity
     * @param gameId   gameId
     * @param channel  渠道
     * @param lang     语言
     * @param debug    是否输出调试日志
     */
    public void initSDK(Activity activity, String gameId, String channel, String lang, boolean debug) {
        // The language is set after initialization because the one-argument setLanguage does
        // nothing while mContext is null.
        initSDK(activity, gameId, channel, debug);
        //设置语言
        setLanguage(lang);
    }

    // 初始化CP应用的SDK
    public void initSDK(Activity activity, String gameId, String channel, boolean debug) {
        // mContext is assigned first so that setLanguage and the managers started below see an
        // initialized SDK.
        mContext = activity;
        //初始化语言工具类
        LocaleUtil.init(mContext);
        //初始化屏幕适配类
        new ScreenAdapter(activity.getApplication(), 750.0F).apply();
        //初始化全局变量
        GlobalState.getInstance().init(activity);
        // Game ID, channel and debug flag are stored in the shared GlobalState, after its init
        // call, rather than on this object.
        GlobalState.getInstance().gameId = gameId;
        GlobalState.getInstance().channel = channel;
        GlobalState.getInstance().debug = debug;
        //初始化日志框架
        if (debug) {
            // Logging is configured here only when debug is true; log() can turn it on later
            // regardless.
            Logger.configure(debug, "GBSDK");
        }
        //触发config请求
        new ConfigRequest().start(activity);
        //触发chargeTracker初始化
        ChargeTracker.getInstance().init(activity);
        //输出sdk版本
        sdkVersion();
        //检查更新
        updateRequest();
    }

    /**
     * Enables logging at any time, even after initSDK ran with debug false, and records logEnabled
     * in GlobalState.
     */
    public void log() {
        GlobalState.getInstance().logEnabled = true;
        Logger.configure(true, "GBSDK");
    }

    private void updateRequest() {
        new UpdateRequest().check(mContext);
    }

    public String sdkVersion() {
        Log.i("GameBegin SDK Version=", GBSDKConstant.SDKVersion);
        // Logs and returns the fixed SDKVersion constant.
        return GBSDKConstant.SDKVersion;
    }

    public void setMarket(String market) {
        // The market string goes to GlobalState unchanged; GBSDKConstant holds names such as
        // MARKET_DEFAULT.
        GlobalState.getInstance().setMarket(market);
    }

    /**
     * 在游戏Activity的onStart中调用
     *
     * @param context 游戏Context
     */
    public void onStart(Activity context) {
        ChargeTracker.getInstance().onStart(context);
    }

    /**
     * 在游戏Activity的onResume中调用
     *
     * @param context 游戏Context
     */
    public void onResume(Activity context) {
        ChargeTracker.getInstance().onResume(context);
        // Besides notifying the tracker, resume reinitializes the locale helper with the resumed
        // Activity each time.
        LocaleUtil.init(context);
    }

    /**
     * 在游戏Activity的onStop中调用
     *
     * @param context 游戏Context
     */
    public void onStop(Activity context) {
        ChargeTracker.getInstance().onStop(context);
    }

    /**
     * 在游戏Activity的onPause中调用
     *
     * @param context 游戏Context
     */
    public void onPause(Activity context) {
        ChargeTracker.getInstance().onPause(context);
    }

    /**
     * 在游戏Activity销毁的时候调用
     *
     * @param context 游戏Context
     */
    public void onDestroy(Activity context) {
        ChargeTracker.getInstance().onDestroy(context);
    }

    /**
     * 处理运行权限申请结果，使用初始化时传入的Activity
     *
     * @param requestCode    申请权限的请求码
     * @param permissions    权限列表
     * @param grantResults   申请权限的结果
     */
    @Deprecated
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This deprecated form reports to the tracker, PermissionUtil and GBCharge in the same
        // order as the Activity form, but it uses mContext instead of the calling Activity.
        ChargeTracker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(mContext, requestCode, permissions, grantResults, mPermissionGrant);
        GBCharge.permissionGrant(mContext, requestCode, permissions, grantResults);
    }

    /**
     * 处理运行权限申请结果，游戏在Activity的onRequestPermissionsResult方法中调用此方法
     *
     * @param activity       游戏Activity
     * @param requestCode    申请权限的请求码
     * @param permissions    权限列表
     * @param grantResults   申请权限的结果
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        //处理跟踪请求的权限返回
        ChargeTracker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        //处理回调此权限对应的回调函数
        PermissionUtil.onRequestPermissionsResult(activity, requestCode, permissions, grantResults, mPermissionGrant);
        //处理GB支付运行权限的回调
        GBCharge.permissionGrant(activity, requestCode, permissions, grantResults);
    }

    /**
     * 设置SDK需要的运行权限
     *
     * @param permissions 权限列表
     */
    public void setSDKPermission(String[] permissions) {
        // Same as the two-argument form with a null listener.
        setSDKPermission(permissions, null);
    }

    /**
     * 设置SDK需要的运行权限，同时指定授权回调
     *
     * @param permissions 权限列表
     * @param listener    授权回调
     */
    public void setSDKPermission(String[] permissions, GBSDKListener listener) {
        // The request and the permission list are recorded in GlobalState even before initSDK. The
        // actual request is made only when mContext is set, so an early call asks for nothing.
        GlobalState.getInstance().permissionRequested = true;
        GlobalState.getInstance().permissions = permissions;
        if (mContext != null) {
            PermissionUtil.requestPermissionsWithListener(mContext, permissions, mPermissionGrant, listener);
        }
    }

    /**
     * 处理activity回调，游戏在Activity的onActivityResult方法中调用此方法
     *
     * @param requestCode 请求码
     * @param resultCode 响应码
     * @param data 数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //处理twitter登录的回调
        TwitterLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        //处理facebook授权的回调
        FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        // TwitterLogin and FacebookLogin receive every result. GoogleLogin gets only code 1112 and
        // LineLogin only 1113, and the web view and purchase handlers are picked by REQUEST_IMAGE
        // and GOOGLE_IAP_REQUEST_CODE (18). Each check is independent, so a code that matched two
        // checks would reach both handlers.
        if (requestCode == 1112) {
            //处理谷歌登录的回调
            GoogleLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        //处理line登录的回调
        if (requestCode == 1113) {
            LineLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        //处理网页执行选择文件的回调
        if (requestCode == UploadConstants.REQUEST_IMAGE) {
            WebViewManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        //处理google支付专用的回调
        if (requestCode == GBSDKConstant.GOOGLE_IAP_REQUEST_CODE) {
            GoogleIapManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 登录，不强制匿名
     *
     * @param context 游戏Context
     * @param listener 登录回调
     */
    public void login(Context context, GBSDKListener listener) {
        // Same as login with forceAnonymous false.
        login(context, false, listener);
    }

    /**
     * 设置调用登录时是否强制匿名
     *
     * @param context       游戏Context
     * @param forceAnonymous 是否强制匿名
     * @param listener      登录回调
     */
    public void login(Context context, boolean forceAnonymous, GBSDKListener listener) {
        LoginManager.getInstance().login(context, forceAnonymous, listener);
    }

    /**
     * 注销当前已登录用户
     *
     * @param context       游戏Context
     */
    public void logout(Context context) {
        // Without a listener this calls LoginManager.logout; the listener form calls the separate
        // logoutUser method.
        LoginManager.getInstance().logout(context);
    }

    /**
     * 注销当前已登录用户
     *
     * @param context       游戏Context
     * @param logoutListener 注销回调
     */
    public void logout(Context context, GBSDKListener logoutListener) {
        LoginManager.getInstance().logoutUser(context, logoutListener);
    }

    /**
     * 查询是否处于登录状态
     *
     * @return 是否已经登录
     */
    public boolean isLogined() {
        // Reads the loggedIn flag from GlobalState; this class never sets it.
        return GlobalState.getInstance().loggedIn;
    }

    /**
     * 展示当前登录用户的信息
     *
     * @param context 游戏Context
     */
    public void userInfo(Context context) {
        LoginManager.getInstance().show(context);
    }
    /**
     * 展示当前登录用户的信息
     *
     * @param context 游戏Context
     * @param listener 回调
     */
    public void userInfo(Context context, GBSDKListener listener) {
        LoginManager.getInstance().showWithListener(context,listener);
    }
    /**
     * 展示当前登录用户的信息
     *
     * @param context     游戏Context
     * @param root_layout 游戏根Layout
     */
    public void userInfo(Context context, View root_layout) {

        LoginManager.getInstance().showWithView(context, root_layout);
    }

    /**
     * 用户中心
     *
     * @param context
     */
    public void personal(Context context) {
        LoginManager.getInstance().openUserCenter(context);
    }

    /**
     * 调用SDK内部接口购买道具
     *
     * @param activity     游戏Context
     * @param productId    商品id
     * @param extra        扩展参数
     * @param customParams 自定义参数
     * @param listener     购买回调
     */
    public void buy(Activity activity, String productId, String extra, Map<String, String> customParams, GBSDKListener listener) {
        ChargeManager.getInstance().pay(activity, productId, extra, customParams, listener);
    }

    /**
     * 调用SDK内部接口购买道具
     *
     * @param activity  游戏Context
     * @param productId 商品id
     * @param extra     扩展参数
     * @param listener  购买回调
     */
    public void buy(Activity activity, String productId, String extra, GBSDKListener listener) {
        ChargeManager.getInstance().pay(activity, productId, extra, null, listener);
    }

    /**
     * 调用SDK内部接口购买道具
     *
     * @param productId 游戏产品id
     * @param extra     扩展参数
     * @param listener  购买回调
     */
    public void buy(String productId, String extra, GBSDKListener listener) {
        // Uses mContext as the Activity, so initSDK must run first; customParams is null, as in
        // the four-argument form.
        ChargeManager.getInstance().pay(mContext, productId, extra, null, listener);
    }

    /**
     * 在游戏中展示游戏内置公告
     *
     * @param context 游戏Context
     */
    public void bulletin(Context context) {
        LoginManager.getInstance().openNoticePage(context);
    }

    /**
     * cp监听SDK退出对话框
     *
     * @param listener 回调
     */
    public void backPressed(GBSDKListener listener) {
        // Does nothing when exitConfirm is off. Otherwise it loads the message and button labels
        // from the SDK's string resources through mContext and passes an empty title.
        if (GlobalState.getInstance().exitConfirm) {
            String msg = mContext.getString(R.string.gb_exit_game);
            String cancel = mContext.getString(R.string.gb_exit_NO);
            String sure = mContext.getString(R.string.gb_exit_OK);
            backPressed("", msg, sure, cancel, listener);
        }
    }

    /**
     * cp监听SDK退出对话框
     *
     * @param title    标题
     * @param content  内容
     * @param sure     确认按钮文字
     * @param cancel   取消按钮文字
     * @param listener 回调
     */
    public void backPressed(String title, String content, String sure, String cancel, final GBSDKListener listener) {
        if (GlobalState.getInstance().exitConfirm) {
            // While the SDK web view is open, back closes that view instead of asking to exit.
            if (WebViewManager.getInstance().opened) {
                WebViewManager.getInstance().close();
            } else {
                // The labels are passed cancel first, then sure, and the app exits only on
                // DialogInterface.BUTTON_NEGATIVE, so the label order and that button check depend
                // on each other.
                DialogHelper.showConfirm(mContext, title, content, cancel, sure, new GBSDKListener() {
                    @Override
                    public void message(int option) {
                        super.message(option);
                        Logger.debug("backPressed", "" + option);
                        if (option == DialogInterface.BUTTON_NEGATIVE) {
                            if (listener != null) {
                                // The game's listener receives message(true) before the Activity
                                // finishes and System.exit(0) ends the process; any other option
                                // does nothing here.
                                listener.message(true);
                            }
                            mContext.finish();
                            System.exit(0);
                        }
                    }
                });
            }
        }
    }

    /**
     * 打开意见反馈页面
     *
     * @param activity 游戏Activity
     */
    public void feedback(Context activity) {
        LoginManager.getInstance().openFeedback(activity);
    }

    /**
     * 显示浮动按钮
     *
     * @param x 横向位置
     * @param y 纵向位置
     */
    public void floatingButton(int x, int y) {

        // The coordinates go to FloatingController unchanged.
        FloatingController.getInstance().show(x, y);
    }

    /**
     * 隐藏浮动按钮
     */
    public void hideFloatingButton() {
        FloatingController.getInstance().hide();
    }

    /**
     * 设置SDK的语言，尚未初始化时记录传入的Activity
     *
     * @param context 游戏Context
     * @param lang    语言，取值见GBSDKConstant
     */
    public void setLanguage(Activity context, String lang) {
        // Before initSDK, this records the Activity and initializes the locale helper, which lets
        // mContext-based methods work afterwards. Once mContext is set, the Activity passed here
        // is ignored.
        if (mContext == null) {
            mContext = context;
            LocaleUtil.init(context);
        }
        LocaleUtil.setLanguage(lang);
        GlobalState.getInstance().language = lang;
    }
    /**
     * 设置SDK的语言，需要在SDK初始化之后调用
     *
     * @param lang 语言，取值见GBSDKConstant
     */
    public void setLanguage(String lang) {
        // Before initSDK the language is neither applied nor stored; only a debug message is
        // logged.
        if (mContext == null) {
            Logger.debug("GameBegin SDK语言", "GameBegin SDK语言设置需要在SDK初始化之后");
        } else {
            LocaleUtil.setLanguage(lang);
            GlobalState.getInstance().language = lang;
        }
    }


    /**
     * 在google play中打开本应用的页面
     *
     * @param context 游戏Context
     */
    public void goGooglePlay(Context context) {

        // Builds the store details URL from the calling app's package, so com.example.game gives a
        // link ending in id=com.example.game. It opens the link with ACTION_VIEW and leaves the
        // choice of app to the system.
        final String my_package_name = context.getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + my_package_name));

        context.startActivity(intent);
    }

    /**
     * 配置变化时重新应用SDK语言，需要在Activity的onConfigurationChanged中被调用
     *
     * @param newConfig 新配置
     */
    public void configurationChanged(Configuration newConfig) {
        // After initialization this reinitializes the locale helper from mContext; before it, it
        // only logs.
        if (mContext == null) {
            Logger.debug("GameBegin SDK语言", "GameBegin SDK语言设置需要在SDK初始化之后");
        } else {
            LocaleUtil.init(mContext);
        }
    }

    /**
     * 设置注销监听
     *
     * @param l 注销登录回调
     */
    public void setLogoutLister(GBSDKListener l) {
        LoginManager.getInstance().setLogoutListener(l);
    }

    /**
     * 提示SDK开始下载资源
     */
    public void startResDownload() {
        // Each of the milestone calls below forwards to the ChargeTracker method of the same name.
        ChargeTracker.getInstance().startResDownload();
    }

    /**
     * 提示SDK资源下载结束
     */
    public void endResDownload() {
        ChargeTracker.getInstance().endResDownload();
    }

    /**
     * 提示SDK开始引导
     */
    public void startGuide() {
        ChargeTracker.getInstance().startGuide();
    }

    /**
     * 提示SDK引导结束
     */
    public void endGuide() {
        ChargeTracker.getInstance().endGuide();
    }

    /**
     * 提示SDK开始更新
     */
    public void startUpdate() {
        ChargeTracker.getInstance().startUpdate();
    }

    /**
     * 提示SDK更新结束
     */
    public void endUpdate() {
        ChargeTracker.getInstance().endUpdate();
    }

    /**
     * 提示SDK开始加载
     */
    public void startLoading() {
        ChargeTracker.getInstance().startLoading();
    }

    /**
     * 提示SDK加载结束
     */
    public void endLoading() {
        ChargeTracker.getInstance().endLoading();
    }

    /**
     * 上报事件
     */
    public void track(String param) {
        // Every track overload passes true as the last argument to ChargeTracker.track.
        ChargeTracker.getInstance().track(param, true);
    }

    /**
     * 上报带值的事件
     */
    public void track(String param, String value) {
        ChargeTracker.getInstance().track(param, value, true);
    }

    /**
     * 上报带详细信息的事件
     */
    public void track(String param, HashMap<String, String> info) {
        ChargeTracker.getInstance().track(param, info, true);
    }

    /**
     * 游戏中上报角色信息，键见GBSDKConstant，如SERVER_ID、ROLE_ID、ROLE_NAME、ROLE_LEVEL、TOPUP_MONEY、GAME_COIN
     */
    public void roleInfo(HashMap<String, String> param) {
        // roleInfo and serverInfo both hand the map to the same reportInfo call, so they differ
        // only in the keys the game puts in.
        ChargeTracker.getInstance().reportInfo(param);
    }

    /**
     * 游戏中上报服务器信息
     */
    public void serverInfo(HashMap<String, String> param) {
        ChargeTracker.getInstance().reportInfo(param);
    }

    /**
     * 游戏中上报场景信息
     */
    public void scene(String param) {
        ChargeTracker.getInstance().setScene(param);
    }

    /**
     * 游戏中上报游戏等级
     */
    public void level(String param) {
        ChargeTracker.getInstance().setLevel(param);
    }

    /**
     * 显示webView
     */
    public void showWebView(Activity activity, String url) {
        // Opens the URL through the shared WebViewManager, whose opened flag backPressed checks.
        WebViewManager.getInstance().showWebView(activity, url);
    }


}
