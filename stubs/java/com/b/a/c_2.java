/*
 * Stand-in for the file-download library's downloader (obfuscated name com.b.a.c), which no registry
 * serves; named c_2 because package com.b.a.c holds the error type. Hands the download on to loopj's
 * AsyncHttpClient + FileAsyncHttpResponseHandler. Own code, written from HttpApi and ApkDownloadCallback.
 */
package com.b.a;

import com.b.a.c.b;
import com.b.a.d.a.d;
import com.b.a.d.h;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

public class c_2 {
    // 把 url 下载到 target；autoResume = false 时先删掉已有的 target，从头下载
    public void a(String url, String target, boolean autoResume, final d<File> callback) {
        final File targetFile = new File(target);
        targetFile.getAbsoluteFile().getParentFile().mkdirs();
        if (!autoResume) {
            targetFile.delete();
        }
        new AsyncHttpClient().get(url, new FileAsyncHttpResponseHandler(targetFile, autoResume) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (totalSize > 0) {
                    callback.a(totalSize, bytesWritten, false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                callback.a(new h<File>(file));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                callback.a(new b(throwable), "HTTP " + statusCode);
            }
        });
    }
}
