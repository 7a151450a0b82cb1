/*
 * Sends the given parameters as a signed GET to the stats endpoint on a new thread and logs the
 * response; failures are only printed, with no retry or callback.
 */
package com.dorsator.sdk.request;

import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.net.HttpUtil;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

public class ReportRequest {
    public void send(final HashMap<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String signedQuery = HttpUtil.signedQuery(params);
                try {
                    Logger.debug("jsonString = ", HttpUtil.get(ApiPaths.buildUrl(GlobalState.getInstance().testMode, ApiPaths.stats), signedQuery));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
