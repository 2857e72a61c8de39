/*
 * Stand-in for the download library's callback base (obfuscated name com.b.a.d.a.d), which no
 * registry serves: progress, failure and success hooks. Own code, written from ApkDownloadCallback.
 */
package com.b.a.d.a;

import android.util.Log;

import com.b.a.c.b;
import com.b.a.d.h;

public abstract class d<T> {
    // 进度：total 总字节数，current 已传字节数
    public void a(long total, long current, boolean isUploading) {
        Log.v("Download", (isUploading ? "upload " : "download ") + current + "/" + total);
    }

    // 失败
    public abstract void a(b error, String msg);

    // 成功，result.a 为结果
    public abstract void a(h<T> result);
}
