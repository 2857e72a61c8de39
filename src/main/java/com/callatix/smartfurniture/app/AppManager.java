/*
 * Application subclass that keeps the application context and the last screen that reported itself
 * in static fields. It also sets up LitePal storage at startup, and exitApp lets any code close
 * the current screen.
 */
package com.callatix.smartfurniture.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.litepal.LitePal;

/**
 * 应用程序：保存全局上下文和当前界面
 */
public class AppManager extends Application {
    private static Context context;
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, so getContext returns null only before the application has
        // been created.
        context = getApplicationContext();
        LitePal.initialize(this);
    }

    public static Context getContext() {
        return context;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * 退出应用：关闭当前界面
     */
    public static void exitApp() {
        if (currentActivity != null) {
            currentActivity.finish();
            // Cleared so further exitApp calls do nothing until another screen registers itself.
            currentActivity = null;
        }
    }
}
