/*
 * Timer callback that wraps itself in a BluetoothScanTask and runs it on the activity's UI thread.
 */
package com.callatix.smartfurniture.ui.activity;

import java.util.TimerTask;

/**
 * 蓝牙扫描线程
 * 
 */
class BluetoothScanTimerTask extends TimerTask {

    final MainActivity activity;

    BluetoothScanTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new BluetoothScanTask(this));
    }
}
