/*
 * Returns the device's ANDROID_ID, mapping null to an empty string so callers never receive null.
 */
package com.callatix.smartfurniture.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

    /**
     * 设备标识（ANDROID_ID），没有时为空串
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
