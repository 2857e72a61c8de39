/*
 * Timer callback that wraps itself in a CardAuthTask and runs it on the activity's UI thread.
 */
package com.callatix.smartfurniture.ui.activity;

import java.util.TimerTask;

/**
 * 卡认证线程
 * 
 */
class CardAuthTimerTask extends TimerTask {

    final MainActivity activity;

    CardAuthTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new CardAuthTask(this));
    }
}
