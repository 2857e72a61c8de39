package com.callatix.smartfurniture;

import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static fields between tests: clear the app's singletons and static screen state, and give
 * the device the ANDROID_ID that /authorize signs (Robolectric has none).
 */
public final class AppTestSupport {
    private static final String[] CLASSES = {
        "app.manager.ServerApi", "app.manager.SessionManager", "app.manager.DeviceInfoStore",
        "app.manager.ResponseDispatcher", "app.manager.ProductFileUrls", "app.manager.UartConnector",
        "util.EventDispatcher", "util.LoadingDialog", "util.Analytics"};

    public static void reset() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
        for (String name : CLASSES) {
            clear(Class.forName("com.callatix.smartfurniture." + name));
        }
        clear(Class.forName("android.support.v4.content.LocalBroadcastManager"));
    }

    private static void clear(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
