/*
 * Handles replies to HttpApi POST requests. A 200 body is decoded as UTF-8, logged and passed to
 * ResponseDispatcher with the path this handler was built with. The code matches
 * ApiResponseHandler line for line, so a change to one usually belongs in both.
 */
package com.callatix.smartfurniture.session;

import com.callatix.smartfurniture.app.manager.ResponseDispatcher;
import com.callatix.smartfurniture.util.Analytics;
import com.callatix.smartfurniture.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

final class JsonResponseHandler extends AsyncHttpResponseHandler {
    final String path;
    JsonResponseHandler(String p) {
        this.path = p;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        if (statusCode == 200) {
            try {
                String content = new String(responseBody, "utf-8");
                Logger.log("http接收", "返回内容:"+ content);
                // Exceptions from decoding or from the dispatcher end here too, so a failing
                // response handler only prints its trace and hides the progress indicator.
                ResponseDispatcher.getInstance().onResponse(content, path);
            } catch (Exception e) {
                e.printStackTrace();
                Analytics.dismissProgress();
            }
        } else {
            Logger.log("http接收", "网络访问失败:" + statusCode);
            Analytics.dismissProgress();
            Logger.log("网络连接异常");
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Errors and non-200 replies log the same message, so the log cannot tell a transport
        // failure from a server status.
        Logger.log("http接收", "网络访问失败:" + statusCode);
        Analytics.dismissProgress();
        Logger.log("网络连接异常");
    }
}
