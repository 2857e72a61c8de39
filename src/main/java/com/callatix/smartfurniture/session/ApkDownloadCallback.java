/*
 * Passed to the call in HttpApi.downloadApk. Its overrides turn the total and current counts into
 * a percentage shown through Analytics and hide that indicator in both the error and result
 * overrides. The file in the result goes to AppVersionUtil.installApk only after it matches the
 * running app's package name and signatures.
 */
package com.callatix.smartfurniture.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.b.a.c.b;
import com.b.a.d.a.d;
import com.b.a.d.h;
import com.callatix.smartfurniture.util.AppVersionUtil;
import com.callatix.smartfurniture.util.Analytics;
import com.callatix.smartfurniture.util.Logger;

import java.io.File;
import java.util.Arrays;

final class ApkDownloadCallback extends d<File> {
    final Context context;
    ApkDownloadCallback(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void a(long total, long current, boolean isUploading) {
        super.a(total, current, isUploading);

        // Computed in long arithmetic and then truncated: current 512 of total 2048 gives 25.
        int percent = (int) (current*100/ total);
        Logger.log("文件下载", "progress：" + percent);
        Analytics.showProgress(context, percent);
    }

    @Override
    public void a(b error, String msg) {
        Logger.log("文件下载", "文件下载失败");
        Analytics.dismissProgress();
    }

    @Override
    public void a(h<File> result) {
        Logger.log("文件下载", "文件下载成功");
        Analytics.dismissProgress();
        // A null file, or one that fails the check, is logged the same way as the error override
        // and is not installed.
        if (result.a == null || !isSignedLikeInstalledApp(result.a)) {
            Logger.log("文件下载", "文件下载失败");
            return;
        }
        AppVersionUtil.installApk(context, result.a);
    }

    /**
     * Accepts the file only if the archive parses, declares this app's package name, and its
     * signature array equals the installed one element by element in the same order. Any missing
     * piece returns false, and so does the installed package not being found.
     */
    private boolean isSignedLikeInstalledApp(File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (downloaded == null || downloaded.signatures == null || downloaded.signatures.length == 0
                    || installed == null || installed.signatures == null) {
                return false;
            }
            return context.getPackageName().equals(downloaded.packageName)
                    && Arrays.equals(downloaded.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
