package com.dorsator.sdk.net;

import android.content.Context;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.model.LoginResult;
import com.dorsator.sdk.util.log.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * The flow every account request shares: the signed params are POSTed to one ApiPaths path on a new
 * thread, and the reply {"code", "message", "data"} reaches the listener on that worker thread, on
 * every path including exceptions. Code "1" (any case) is success.
 */
public abstract class AccountRequest {
	private final String path;
	// Login type of the user in "data"; null when the reply carries no user.
	private final String loginType;

	protected AccountRequest(String path, String loginType) {
		this.path = path;
		this.loginType = loginType;
	}

	public void send(final Context context, Map<String, String> params,
			final GBSDKListener listener) {
		final String query = HttpUtil.signedQuery(params);
		(new Thread(new Runnable() {
			@Override
			public void run() {
				LoginResult result = new LoginResult();
				try {
					String url = ApiPaths.buildUrl(GlobalState.getInstance().testMode, path);
					// Replies that sign a user in keep the session cookies for the web pages.
					String jsonString = HttpUtil.postAndSync(url, query, loginType != null, context);
					Logger.debug("jsonString = ", jsonString);
					JSONObject obj = new JSONObject(jsonString);
					String message = obj.optString("message");
					if (message.length() > 0) {
						result.message = message;
					}
					if (obj.optString("code").equalsIgnoreCase("1")) {
						if (loginType != null) {
							result.parse(obj.optJSONObject("data"), loginType);
						}
						result.success = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					result.success = false;
				}
				if (listener != null) {
					reply(listener, result);
				}
			}
		})).start();
	}

	// The listener method the callers override: login(success, message, user) for a reply with a user,
	// message(success, message) for one without, unless a request says otherwise.
	protected void reply(GBSDKListener listener, LoginResult result) {
		if (loginType == null) {
			listener.message(result.success, result.message);
		} else {
			listener.login(result.success, result.message, result.userInfo);
		}
	}
}
