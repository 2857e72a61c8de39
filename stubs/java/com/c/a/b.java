/*
 * Stand-in for an analytics service's page hooks (obfuscated name com.c.a.b), which no registry
 * serves: a(Context) on pause, b(Context) on resume. Only logs. Own code, written from the callers.
 */
package com.c.a;

import android.content.Context;
import android.util.Log;

public class b {
    private static final String TAG = "Analytics";

    // onPause
    public static void a(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    // onResume
    public static void b(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }
}
