/*
 * Two independent main-thread timers held in static fields. scheduleTimeout shows a non-cancelable
 * wait dialog and runs the callback once after delay, unless dismiss comes first. schedule runs
 * the callback after delay and then every period until cancel. Each start clears its own earlier
 * timer, so only one of each kind is pending.
 */
package com.callatix.smartfurniture.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.callatix.smartfurniture.callback.CacheClearCallback;

/**
 * 加载对话框与定时任务：scheduleTimeout 在超时仍未关闭时回调，schedule 周期回调直到 cancel
 */
public class LoadingDialog {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;
    private static Runnable timeout;
    private static Runnable repeat;

    public static void scheduleTimeout(Activity activity, long delay, final CacheClearCallback callback) {
        dismiss();
        // A finishing activity gets no dialog, but the timeout is still armed and the callback
        // still runs.
        if (!activity.isFinishing()) {
            dialog = ProgressDialog.show(activity, "", "请稍后...", true, false);
        }
        timeout = new Runnable() {
            @Override
            public void run() {
                // Clears the dialog and this timer's field before calling back, so the callback
                // may start a new timeout.
                dismiss();
                callback.clearCache();
            }
        };
        handler.postDelayed(timeout, delay);
    }

    public static void dismiss() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static void schedule(Activity activity, long delay, final long period, final CacheClearCallback callback) {
        cancel();
        repeat = new Runnable() {
            @Override
            public void run() {
                callback.clearCache();
                // Reposts itself after each run. With delay 0 and period 5000, the callback runs
                // at 0, 5 s, 10 s and so on until cancel removes it.
                handler.postDelayed(this, period);
            }
        };
        handler.postDelayed(repeat, delay);
    }

    public static void cancel() {
        if (repeat != null) {
            handler.removeCallbacks(repeat);
            repeat = null;
        }
    }
}
