/*
 * Static helpers for moving between screens: a delayed start of another activity on the main
 * thread, a login check based on a stored user id, and a lookup of the top activity's class name.
 */
package com.callatix.smartfurniture.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;

/**
 * 界面跳转
 */
public class ActivityNavigator {

    /**
     * 延时 delay 毫秒后打开 target，finish 为 true 时关闭当前界面
     */
    public static void navigate(final Activity activity, final Class<?> target, final Bundle extras, long delay,
                                final boolean finish) {
        // Posted to the main looper, so the start and finish run on the UI thread whatever thread
        // called. A delay of 0 still runs on a later pass of the loop.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, target);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                activity.startActivity(intent);
                // finish comes after startActivity, so the current screen closes only once the
                // next one has been requested.
                if (finish) {
                    activity.finish();
                }
            }
        }, delay);
    }

    /**
     * 已登录（保存了用户 id）才可查看制品信息
     */
    public static boolean isFurnitureAuthorized(Context context) {
        // Any non-empty userId counts; a missing key reads as the empty default and gives false.
        return !TextUtils.isEmpty(PreferenceStore.getString(context, "userId", ""));
    }

    public static String getCurrentActivityName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        // Returns an empty string rather than null when no task or top activity is available.
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }
}
