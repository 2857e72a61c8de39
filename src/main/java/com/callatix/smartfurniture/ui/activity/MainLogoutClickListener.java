/*
 * Same logout path as LogoutClickListener but from MainActivity, and it records the analytics
 * event first, before userManage.logout and the navigation to LoginActivity.
 */
package com.callatix.smartfurniture.ui.activity;

import android.view.View;

import com.callatix.smartfurniture.util.ActivityNavigator;
import com.callatix.smartfurniture.util.Analytics;

/**
 * 注销事件
 * 
 */
class MainLogoutClickListener implements View.OnClickListener {

    final MainActivity activity;

    MainLogoutClickListener(MainActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		Analytics.record();
		
		activity.userManage.logout();

		ActivityNavigator.navigate(activity,
				LoginActivity.class, null, 0L, true);
	}
}
