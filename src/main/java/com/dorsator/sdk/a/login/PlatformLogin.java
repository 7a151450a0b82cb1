/*
 * Sends signed login parameters to the sign-token endpoint on a new thread and reports the outcome
 * to the listener from that thread. The login succeeds only when the reply's code is "1", and the
 * reply's message is copied only when it is non-empty.
 */
package com.dorsator.sdk.a.login;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.model.LoginResult;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class PlatformLogin {
	/**
	 * 登录验证
	 */
	public void login(final HashMap<String, String> params,
			final GBSDKListener listener) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				String query = HttpUtil.signedQuery(params);

				LoginResult result = new LoginResult();
				try {
					String url = ApiPaths.buildUrl(GlobalState.getInstance().testMode,
							ApiPaths.signToken);
					String jsonString = HttpUtil.post(url, query);
					JSONObject obj = new JSONObject(jsonString);
					String code = obj.optString("code");
					String message = obj.optString("message");
					if (message != null && message.length() > 0) {
						result.message = message;
					}
					// The comparison ignores case. Any other code, or a missing one (which
					// optString reads as an empty string), leaves success false.
					if (code != null && code.equalsIgnoreCase("1")) {
						result.success = true;
					}

					Logger.debug("jsonString = ", jsonString);
				} catch (Exception e) {
					e.printStackTrace();
					result.success = false;
				}

				// The listener is still called after a failed request or an unreadable reply, with
				// success false.
				if (listener != null) {
					listener.login(result.success, result.message, result.userInfo, true);
				}
			}
		})).start();
	}
}
