/*
 * Posts signed Twitter login parameters on a new thread through postAndSync, which is also given
 * the context. When the reply code is "1", the reply's data object is parsed into the LoginResult
 * tagged "Twitter". The listener is then called from that worker thread.
 */
package com.dorsator.sdk.a.login;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.model.LoginResult;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class TwitterLogin {
	/**
	 * 获取Twitter登录信息
	 */
	public void loginWithTwitter(final Context context,
			final HashMap<String, String> params, final GBSDKListener listener) {

		(new Thread(new Runnable() {
			@Override
			public void run() {
				String query = HttpUtil.signedQuery(params);

				LoginResult result = new LoginResult();
				try {
					String url = ApiPaths.buildUrl(GlobalState.getInstance().testMode,
							ApiPaths.twitterLogin);

					String jsonString = HttpUtil.postAndSync(url, query, true,
							context);

					JSONObject obj = new JSONObject(jsonString);
					String code = obj.optString("code");
					String message = obj.optString("message");
					if (message != null && message.length() > 0) {
						result.message = message;
					}
					if (code != null && code.equalsIgnoreCase("1")) {
						// A missing data object is passed to parse as null. If parse throws, the
						// catch below runs before success is set, so the listener gets false along
						// with any message already copied.
						JSONObject data = obj.optJSONObject("data");
						result.parse(data, "Twitter");
						result.success = true;
					}

					Logger.debug("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					result.success = false;
				}

				if (listener != null) {
					listener.login(result.success, result.message, result.userInfo);
				}
			}
		})).start();
	}
}
