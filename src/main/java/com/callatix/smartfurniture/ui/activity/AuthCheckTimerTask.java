/*
 * Timer callback that passes its activity to a new AuthCheckTask and runs that on the activity's
 * UI thread.
 */
package com.callatix.smartfurniture.ui.activity;

import java.util.TimerTask;

/**
 * 从产品页面返回后，重新进行认证的线程
 * 
 */
class AuthCheckTimerTask extends TimerTask {

    final MainActivity activity;

    AuthCheckTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new AuthCheckTask(this));
    }
}
