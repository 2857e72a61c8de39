package com.callatix.smartfurniture.session.http;

/** 表单参数 (android-async-http) */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
