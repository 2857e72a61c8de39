/*
 * Reads and writes strings in one private SharedPreferences file shared by every caller.
 */
package com.callatix.smartfurniture.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地偏好存储
 */
public class PreferenceStore {
    private static final String NAME = "smartfurniture";

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously, blocking the calling thread until the value is stored.
        preferences(context).edit().putString(key, value).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
