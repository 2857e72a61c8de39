/*
 * Static entry points that send each request on a new AsyncHttpClient to a fixed base address plus
 * the given path. POST replies go to JsonResponseHandler and PUT replies go to ApiResponseHandler,
 * each built with that path.
 */
package com.callatix.smartfurniture.session;

import android.content.Context;

import com.b.a.c_2;
import com.callatix.smartfurniture.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class HttpApi {
    public static void post(String path, RequestParams params) {
        new AsyncHttpClient().post("http://server.example:10008" + path, params, new JsonResponseHandler(path));
    }

    public static void put(String path, RequestParams params) {
        new AsyncHttpClient().put("http://server.example:10008" + path, params, new ApiResponseHandler(path));
    }

    public static void downloadApk(Context context, String url) {
        new c_2().a(url, AppConfig.apkUpdateMiddleDir + "/download/SmartFurniture.apk", false, new ApkDownloadCallback(context));
    }
}
