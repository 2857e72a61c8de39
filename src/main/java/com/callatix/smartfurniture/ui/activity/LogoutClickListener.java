/*
 * On click, logs out through the activity's userManage, then navigates from FurnitureInfoActivity
 * to LoginActivity with null, 0L and true, and records an analytics event last.
 */
package com.callatix.smartfurniture.ui.activity;

import android.view.View;

import com.callatix.smartfurniture.util.ActivityNavigator;
import com.callatix.smartfurniture.util.Analytics;

/**
 * 注销事件
 * 
 */
class LogoutClickListener implements View.OnClickListener {

    final FurnitureInfoActivity activity;

    LogoutClickListener(FurnitureInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.userManage.logout();

        ActivityNavigator.navigate(activity,
                LoginActivity.class, null, 0L, true);

        Analytics.record();
    }
}
