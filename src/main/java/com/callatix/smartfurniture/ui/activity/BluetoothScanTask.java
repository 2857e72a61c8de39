/*
 * On the UI thread, restarts the activity's Bluetooth LE scan with the activity as scan callback,
 * then marks operateType as connBluetooth and starts a 10000 ms timer.
 */
package com.callatix.smartfurniture.ui.activity;

import com.callatix.smartfurniture.util.Logger;

/**
 * 重新扫描蓝牙设备
 * 
 */
class BluetoothScanTask implements Runnable {

    final BluetoothScanTimerTask timerTask;

    BluetoothScanTask(BluetoothScanTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        Logger.log("蓝牙", "扫描蓝牙设备");
        // Stopping before starting ends any earlier scan that uses the same callback.
        timerTask.activity.bluetoothAdapter.stopLeScan(timerTask.activity);
        timerTask.activity.bluetoothAdapter.startLeScan(timerTask.activity);
		timerTask.activity.operateType = "connBluetooth";
        timerTask.activity.startTimer(10000L);
    }
}
