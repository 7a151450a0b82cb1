/*
 * Sends HTTP GET and POST requests over URLConnection with 10-second connect and read timeouts,
 * and returns the response body as text. If asked, it then passes the connection to
 * WebCookieManager to save cookies. buildParams, sign and signedQuery build a key-sorted parameter
 * map with the common device and game fields, and sign its values together with the app key from
 * GlobalState. RetryRequest runs a POST or GET on a background thread and, after each failure,
 * schedules another attempt through an Android Handler.
 */
package com.dorsator.sdk.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dorsator.sdk.GBSDKConstant;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.ui.webview.cookie.WebCookieManager;
import com.dorsator.sdk.util.HashUtil;
import com.dorsator.sdk.util.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HttpUtil
{
  public static abstract class ResponseListener
  {
    public abstract void onResponse(String response);
  }
  
  public static String get(String url, String params) throws Exception
  {
    // No cookies are saved and no Context is needed on this path.
    return getAndSync(url, params, false, null);
  }
  
  public static String getAndSync(String url, String params, boolean sync, Context context)
    throws Exception
  {
    BufferedReader in = null;
    String response = "";
    try
    {
      // The '?' is always added, so an empty params string leaves the URL ending in '?'.
      String urlName = url + "?" + params;
      Logger.debug("urlName = ", urlName);
      
      URL realUrl = new URL(urlName);
      
      URLConnection conn = realUrl.openConnection();
      
      conn.setRequestProperty("accept", "*/*");
      conn.setRequestProperty("connection", "Keep-Alive");
      
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      
      conn.connect();
      
      in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String s = "";
      while ((s = in.readLine()) != null) {
        // readLine drops line terminators, and each line is re-added with a leading "\n". Lines
        // "a" and "b" become "\na\nb", and an empty body stays "".
        response = response + "\n" + s;
      }
      if (sync) {
        // This runs only after the whole body has been read. The context is used only when sync is
        // true.
        WebCookieManager.getInstance().saveCookies(context, conn);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // The exception is logged and then rethrown unchanged, so the caller still sees the failure.
      // The finally block closes the reader either way.
      throw e;
    }
    finally
    {
      if (in != null) {
        try
        {
          in.close();
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
    }
    return response;
  }
  
  // Repeats the request until it succeeds, waiting one step longer after each failure
  private static class RetryRequest
  {
    private String method;
    private String url;
    private String params;
    private HttpUtil.ResponseListener callback;
    /**
     * The step is added to retryDelay after every failure, so the waits grow linearly.
     */
    private long retryStep = 0L;
    /**
     * The first attempt starts at once and ignores this value. With a delay of 1000 and a step of
     * 500, the retries wait 1500, 2000, 2500 ms and so on.
     */
    private long retryDelay = 0L;
    /**
     * Checked at the start of each attempt and set only after the callback returns.
     */
    private boolean succeeded = false;
    
    private RetryRequest(String method, String url, String params, long retryDelayMills, long retryStepMills, HttpUtil.ResponseListener callback)
    {
      this.method = method;
      this.url = url;
      this.params = params;
      this.callback = callback;
      this.retryDelay = retryDelayMills;
      this.retryStep = retryStepMills;
    }
    
    /**
     * Handler(Callback) binds to the Looper of the thread that creates the RetryRequest.
     * Construction therefore needs a thread that has a Looper, and the delayed retries run through
     * that Looper.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
      public boolean handleMessage(Message msg)
      {
        // A new thread is started for each retry, so the network call does not run on the Looper
        // thread.
        HttpUtil.RetryRequest.this.new SendThread().start();
        // Returning false lets the Handler's own handleMessage run as well, and the message's what
        // value is ignored.
        return false;
      }
    });
    private Runnable retryTask = new Runnable()
    {
      public void run()
      {
        RetryRequest.this.handler.sendEmptyMessage(0);
      }
    };
    
    private void execute()
    {
      new SendThread().start();
    }
    
    private class SendThread
      extends Thread
    {
      private SendThread() {}
      
      public void run()
      {
        if (!RetryRequest.this.succeeded) {
          try
          {
            String response;
            // Any method other than "POST" is sent as GET.
            if (RetryRequest.this.method.equals("POST")) {
              response = HttpUtil.post(RetryRequest.this.url, RetryRequest.this.params);
            } else {
              response = HttpUtil.get(RetryRequest.this.url, RetryRequest.this.params);
            }
            if (RetryRequest.this.callback != null) {
              RetryRequest.this.callback.onResponse(response);
            }
            // If the callback throws, the catch below treats it as a failed attempt, and the
            // request is sent again.
            RetryRequest.this.succeeded = true;
          }
          catch (Exception e)
          {
            RetryRequest.this.retryDelay = RetryRequest.this.retryDelay + RetryRequest.this.retryStep;
            // No attempt limit exists, so a request that keeps failing keeps being rescheduled.
            RetryRequest.this.handler.postDelayed(RetryRequest.this.retryTask, RetryRequest.this.retryDelay);
            e.printStackTrace();
          }
        }
      }
    }
  }
  
  // Signature: all values joined by '#', followed by the app key, then hashed
  public static String sign(Map<String, String> params)
  {
    String sign = "";
    Set<String> keys = params.keySet();

    // The values follow the map's iteration order and the keys are not included. With a TreeMap
    // from buildParams, {a:"1", b:"2"} hashes "1#2#" followed by the app key.
    for (String key : keys) {
      // A null value becomes the text "null" here, whereas signedQuery uses "" for it.
      sign += params.get(key) + "#";
    }
    return HashUtil.hash(sign + GlobalState.getInstance().appKey);
  }
  
  public static void postWithRetry(String url, String params, long retryDelayMills, long retryStepMills, ResponseListener callback)
  {
    new RetryRequest("POST", url, params, retryDelayMills, retryStepMills, callback).execute();
  }
  
  public static String post(String url, String params)
    throws Exception
  {
    return postAndSync(url, params, false, null);
  }
  
  public static String postAndSync(String url, String params, boolean sync, Context context)
    throws Exception
  {
    BufferedReader in = null;
    PrintWriter out = null;
    String response = "";
    try
    {
      Logger.debug("POST url and params", "url = " + url + "params = " + params);
      
      URL realUrl = new URL(url);
      
      URLConnection urlConn = realUrl.openConnection();
      
      urlConn.setRequestProperty("accept", "*/*");
      urlConn.setRequestProperty("connection", "Keep-Alive");
      
      urlConn.setConnectTimeout(10000);
      urlConn.setReadTimeout(10000);
      
      // setDoOutput(true) must be set before getOutputStream. The params are written as the raw
      // body with no content type and no encoding, so the caller must format them.
      urlConn.setDoOutput(true);
      urlConn.setDoInput(true);
      
      out = new PrintWriter(urlConn.getOutputStream());
      
      out.print(params);
      out.flush();
      
      in = new BufferedReader(new InputStreamReader(
        urlConn.getInputStream()));
      
      String s = "";
      while ((s = in.readLine()) != null) {
        response = response + "\n" + s;
      }
      if (sync) {
        WebCookieManager.getInstance().saveCookies(context, urlConn);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
    finally
    {
      try
      {
        // The writer is closed before the reader. Only the reader's close can throw IOException
        // here, and that exception is logged, not rethrown.
        if (out != null) {
          out.close();
        }
        if (in != null) {
          in.close();
        }
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    return response;
  }
  
  // Copies the params into a key-sorted map and adds the common device and game fields
  public static Map<String, String> buildParams(Map<String, String> params)
  {
    // The comparator matches natural String order, which is case-sensitive, so upper-case keys
    // sort before lower-case ones.
    Map<String, String> map = new TreeMap(new Comparator<String>()
    {
      public int compare(String key1, String key2)
      {
        return key1.compareTo(key2);
      }
    });
    if (params != null)
    {
      Set<Map.Entry<String, String>> entries = params.entrySet();
      for (Map.Entry<String, String> entry : entries) {
        map.put(entry.getKey(), entry.getValue());
      }
    }
    // Seconds since the epoch, cast to int.
    int time = (int)(System.currentTimeMillis() / 1000L);
    
    // The common fields are put after the caller's entries, so they overwrite any caller keys with
    // the same names. Their values may be null, which TreeMap accepts.
    map.put("sdkVr", GBSDKConstant.SDKVersion);
    map.put("market", GlobalState.getInstance().market);
    map.put("gameId", GlobalState.getInstance().gameId);
    map.put("lang", GlobalState.getInstance().language);
    map.put("packageName", GlobalState.getInstance().packageName);
    map.put("gameVr", GlobalState.getInstance().gameVersion);
    map.put("deviceId", GlobalState.getInstance().deviceId);
    
    map.put("advertisingId", GlobalState.getInstance().advertisingId);
    map.put("androidId", GlobalState.getInstance().androidId);
    
    map.put("time", time + "");
    map.put("model", android.os.Build.MODEL);
    map.put("osSdk", Build.VERSION.SDK_INT + "");
    map.put("os", android.os.Build.VERSION.RELEASE);
    if (GlobalState.getInstance().user != null)
    {
      String uid = GlobalState.getInstance().user.uid;
      // The comparison with "" only tests for a non-empty uid. When no uid is added, a uid passed
      // in by the caller is kept.
      if ((null != uid) && (uid.compareToIgnoreCase("") != 0)) {
        map.put("uid", uid);
      }
    }
    return map;
  }
  
  public static String appendQuery(String url, String queryStr)
  {
    String fullUrl;
    // A null or empty query returns the URL unchanged, without a '?'.
    if ((queryStr == null) || (queryStr.equals(""))) {
      fullUrl = url;
    } else {
      fullUrl = url + "?" + queryStr;
    }
    return fullUrl;
  }
  
  // Builds the url-encoded query string of the full params, ending with its signature
  public static String signedQuery(Map<String, String> params)
  {
    String paramsStr = "";
    String sign = "";
    Map<String, String> map = buildParams(params);
    try
    {
      Set<String> keys = map.keySet();
      for (String key : keys)
      {
        String value = map.get(key);
        // A null value is sent as an empty string and is signed as "".
        if (value == null) {
          value = "";
        }
        // Only the values are URL-encoded, so "x y" becomes "x+y". The keys are written as they
        // stand.
        paramsStr = paramsStr + key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
        // The signature covers the raw values, not their encoded forms.
        sign = sign + value + "#";
      }
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The signature is appended last and is not part of the signed text. If an exception stopped
    // the loop, the signature still covers only the values collected so far.
    paramsStr = paramsStr + "signature=" + HashUtil.hash(sign + GlobalState.getInstance().appKey);
    return paramsStr;
  }
}
