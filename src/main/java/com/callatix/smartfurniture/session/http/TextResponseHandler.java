package com.callatix.smartfurniture.session.http;

/** 文本应答处理: onSuccess / onFailure 由子类实现 */
public abstract class TextResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
