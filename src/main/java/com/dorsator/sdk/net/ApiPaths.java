/*
 * Resolves server URLs for the SDK. buildUrl joins a host with one of the path constants, choosing
 * the edit host or the online host unless a system property overrides both. The nested enum maps
 * account actions to integer codes, and one action is reported under another action's code.
 */
package com.dorsator.sdk.net;

public class ApiPaths
{
  /**
   * Used when isEdit is false and no override is set. It uses https, while the edit host uses
   * plain http.
   */
  private static String onlineHost = "https://www.portal.example";
  private static String editHost = "http://edit.portal.example";
  
  public static String buildUrl(boolean isEdit, String path)
  {
    // Every branch below reassigns this, so the empty initial value is never returned.
    String url = "";
    // The "portal.host" system property, when set, stands for both hosts (for example a local server).
    String host = System.getProperty("portal.host");
    // The property is checked before isEdit, so an override wins for edit requests too. Its value
    // is joined to path as it stands, so a trailing slash on it would double the separator.
    if (host != null) {
      url = host + path;
    } else if (isEdit) {
      // Example: with isEdit true and no override, this gives editHost directly followed by
      // "/sdk/sign-token.api". Nothing is inserted between the two parts.
      url = editHost + path;
    } else {
      url = onlineHost + path;
    }
    return url;
  }
  
  /**
   * These paths are public and not final, so any code can reassign one at runtime. Each starts
   * with '/', which buildUrl needs because it adds no separator.
   */
  public static String serviceConfig = "/sdk/service-config.api";
  public static String signToken = "/sdk/sign-token.api";
  public static String guestLogin = "/sdk/sign-guestLoginApi.api";
  public static String signIn = "/sdk/sign-inApi.api";
  public static String register = "/sdk/sign-registerApi.api";
  public static String forgetSendEmail = "/sdk/sign-forgetSendEmailApi.api";
  public static String googleLogin = "/sdk/sign-googleSdkApi.api";
  public static String facebookLogin = "/sdk/sign-FBLoginApi.api";
  public static String lineLogin = "/sdk/sign-lineLoginApi.api";
  public static String twitterLogin = "/sdk/sign-twitterLoginApi.api";
  public static String signOut = "/sdk/sign-out.api";
  public static String bind = "/sdk/sign-bindApi.api";
  public static String facebookBind = "/sdk/sign-FBLoginBindApi.api";
  public static String googleBind = "/sdk/sign-googleBindSdkApi.api";
  public static String twitterBind = "/sdk/sign-twitterBindApi.api";
  public static String lineBind = "/sdk/sign-lineBindApi.api";
  public static String serviceUpload = "/sdk/service-upload.api";
  public static String signInPage = "/sdk/sign-in.html";
  public static String signInApi = "/sdk/sign-in.api";
  public static String facebookLoginPage = "/sdkapi-fblogin.html";
  public static String googleGameLogin = "/sdk/sign-googleGameSdkApi.api";
  
  public static String payPage = "/sdkapi-pay.html";
  public static String payApiPage = "/sdkapi-payapi.html";
  
  public static String gpPackage = "/sdkapi-getGpPackage.html";
  public static String gpPayPage = "/sdkapi-gppay.html";
  public static String gpPayType = "/payapi-payapi-type-gp.html";
  
  public static String playPage = "/sdkapi-play.html";
  public static String stats = "/sdk/stats.api";
  public static String serviceInit = "/sdk/service-init.api";
  public static String serviceUpdates = "/sdk/service-updates.api";
  public static String serviceBase64 = "/sdk/service-base64.api";
  public static String facebookInvite = "/sdk/facebook-invite.html";
  public static String payHtml = "/sdk/pay.html";
  public static String googleWalletReceipt = "/pay/receipt-googleWalletApi.api";
  /**
   * This value already holds a query string that ends in "did=", so the did value goes right after
   * it. Passing it to appendQuery would add a second '?'.
   */
  public static String facebookLoginRefer = "/login-facebook.html?refer=/sdkapi-token.html?did=";
  public static String statHtml = "/stat.html";
  public static String prepare = "/sdk/prepare.html";
  public static String statsApps = "/sdk/stats-apps.api";
  public static String lineLoginHtml = "/sdk/sign-lineLoginApi.html";
  public static String lineTimeLine = "/sdk/line-timeLine.api";
  public static String emailStatus = "/sdk/sign-emailStatus.api";
  public static String adminLogin = "/sdk/sign-adminLoginApi.api";
  public static String customerLastTime = "/sdk/service-customerLastTime.api";
  public static String sendEmailVerify = "/sdk/sign-sendEmailVerify.api";
  public static String verifyEmailCode = "/sdk/sign-verifyEmailCode.api";
  public static String emailRegister = "/sdk/sign-emailRegister.api";
  public static String bindByEmail = "/sdk/sign-bindByEmail.api";
  public static String alterPswByEmail = "/sdk/sign-alterPswByEmail.api";
  public static String forgetPswAlterByEmail = "/sdk/sign-forgetPswAlterByEmail.api";
  
  public static enum AccountAction
  {
    /**
     * The codes are not contiguous: Login uses 100, and the others use 0 to 4.
     */
    ResetPsd(0),  ChangeEmail(1),  ChangePsd(2),  BindEmail(3),  RigisterEmail(4),  Login(100);
    
    /**
     * Holds the raw constructor value, which is read only through getCode.
     */
    private final int code;
    
    private AccountAction(int code)
    {
      this.code = code;
    }
    
    // BindEmail is reported with the same code as RigisterEmail
    public int getCode()
    {
      // Example: BindEmail stores 3, so this returns 4. Every other constant returns its stored
      // code unchanged.
      if (this.code == 3) {
        return this.code + 1;
      }
      return this.code;
    }
  }
}
