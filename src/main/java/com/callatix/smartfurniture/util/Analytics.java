/*
 * Static holder of two progress dialogs and a click counter. showLoading and showProgress keep at
 * most one dialog of each kind in static fields until dismissed. showChoice and showConfirmDialog
 * build two-button alerts whose buttons close the dialog and then run the caller's listener.
 */
package com.callatix.smartfurniture.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

/**
 * 对话框与点击统计
 */
public class Analytics {
    private static ProgressDialog loading;
    private static ProgressDialog progress;
    /**
     * Counts clicks for the process lifetime; it is only logged and never reset here.
     */
    private static int clicks;

    /**
     * 记录一次点击
     */
    public static void record() {
        clicks++;
        Logger.log("统计", "点击次数:" + clicks);
    }

    public static void showLoading(Context context, String msg, boolean cancelable) {
        // Closes any earlier loading dialog first, so only the newest one is held.
        dismiss();
        loading = ProgressDialog.show(context, "", msg, true, cancelable);
    }

    public static void dismiss() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    public static void showProgress(Context context, int percent) {
        // The dialog is built only on the first call; later calls just move the bar. The first
        // call's context keeps it until dismissProgress. Values outside 0..100 fall beyond the max
        // set here.
        if (progress == null) {
            progress = new ProgressDialog(context);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMessage("下载中...");
            progress.setMax(100);
            progress.show();
        }
        progress.setProgress(percent);
    }

    public static void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * 两个选项的对话框，点击任一选项后关闭
     */
    public static void showChoice(Context context, String msg, String leftText, String rightText,
                                  View.OnClickListener left, View.OnClickListener right) {
        // Buttons are created with null listeners and rebound after show(), because getButton
        // returns the buttons only once the dialog is shown. Rebinding also stops the default
        // auto-dismiss.
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(msg)
                .setNegativeButton(leftText, null).setPositiveButton(rightText, null).show();
        bind(dialog, AlertDialog.BUTTON_NEGATIVE, left);
        bind(dialog, AlertDialog.BUTTON_POSITIVE, right);
    }

    /**
     * 确认对话框，确定时调用 listener
     */
    public static void showConfirmDialog(Context context, String msg, View.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(msg)
                .setNegativeButton("取消", null).setPositiveButton("确定", null).show();
        bind(dialog, AlertDialog.BUTTON_POSITIVE, listener);
    }

    private static void bind(final AlertDialog dialog, int which, final View.OnClickListener listener) {
        dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the caller's listener runs, so the listener sees
                // it already closed.
                dialog.dismiss();
                listener.onClick(v);
            }
        });
    }
}
