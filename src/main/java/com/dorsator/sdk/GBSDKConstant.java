/*
 * Holds the SDK's shared constants: version string, market names, language codes, login, pay and
 * share type names, role-info map keys and a request code. They are compile-time strings and ints
 * with no behavior.
 */
package com.dorsator.sdk;

/**
 * SDK 变量存储
 */

public class GBSDKConstant {
    /**
     * sdk版本号配置
     */
    public static final String SDKVersion = "7.1.0";
    /**
     * 渠道号配置
     */
    public static final String MARKET_DEFAULT = "GooglePlay";
    /**
     * More market names; GBSDK.setMarket passes whichever string it receives on to GlobalState.
     */
    public static final String MARKET_GAMEBEGIN = "GameBegin";
    public static final String MARKET_TAPTAP = "TapTap";
    /**
     * 语言配置
     */
    public static final String LANG_DEFAULT = "default";
    /**
     * 登录方式
     */
    public static final String WX_LOGIN = "WX_LOGIN";//微信登陆
    /**
     * 支付方式
     */
    public static final String WX_PAY = "WX_PAY";//微信支付
    /**
     * 分享
     */
    public static final String WX_SHARE = "WX_SHARE";
    /**
     * 角色信息键
     */
    //服务器ID
    public static final String SERVER_ID = "serverId";
    //角色ID
    public static final String ROLE_ID = "roleId";
    //角色名
    public static final String ROLE_NAME = "roleName";
    //角色等级
    public static final String ROLE_LEVEL = "roleLevel";
    //充值金额
    public static final String TOPUP_MONEY = "topupMoney";
    //游戏币余额
    public static final String GAME_COIN = "gameCoin";

    /**
     * google iap 相关常量
     */
    public static final int GOOGLE_IAP_REQUEST_CODE = 18;
    /**
     * 语言配置
     */
    public static final String LANG_JA = "ja";
    /**
     * Language codes for GBSDK.setLanguage, which hands them to LocaleUtil unchanged; regional
     * variants carry a hyphenated suffix, as in zh-hk.
     */
    public static final String LANG_ZH_CN = "zh-cn";
    public static final String LANG_ZH_HK = "zh-hk";
    public static final String LANG_TH = "th";
    public static final String LANG_VI = "vi";
    public static final String LANG_ID = "id";
    public static final String LANG_DE = "de";
    public static final String LANG_EN = "en";
}
