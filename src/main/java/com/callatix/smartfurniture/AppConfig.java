/*
 * Holds the directory under external storage where downloaded update packages are kept.
 */
package com.callatix.smartfurniture;

import android.os.Environment;

public class AppConfig {
    /**
     * 升级包下载目录
     */
    public static String apkUpdateMiddleDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartFurniture";
}
