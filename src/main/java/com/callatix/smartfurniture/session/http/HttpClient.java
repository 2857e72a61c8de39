package com.callatix.smartfurniture.session.http;

/** android-async-http 的客户端 */
public class HttpClient extends com.loopj.android.http.AsyncHttpClient {
}
