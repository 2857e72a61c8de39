/*
 * Base screen that records itself in AppManager as current when created and each time it returns
 * to the foreground, so exitApp closes the visible screen.
 */
package com.callatix.smartfurniture.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.callatix.smartfurniture.app.AppManager;

/**
 * 页面基类：记录当前显示的页面
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needed again here because returning from another screen does not call onCreate.
        AppManager.setCurrentActivity(this);
    }
}
