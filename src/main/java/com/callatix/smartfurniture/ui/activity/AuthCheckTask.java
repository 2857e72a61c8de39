/*
 * Runs on the UI thread after AuthCheckTimerTask posts it, and picks an authentication step from
 * two MainActivity flags. When the card reader is running it sends command 34 and shows the
 * tagAuth layout. Otherwise, when Bluetooth is connected, it sends command 102 and shows the
 * cardAuth layout. Either branch also records operateType and starts a 10000 ms timer; with
 * neither flag set nothing happens.
 */
package com.callatix.smartfurniture.ui.activity;

import com.callatix.smartfurniture.util.Logger;

/**
 * 根据读卡器和蓝牙状态重新认证
 * 
 */
class AuthCheckTask implements Runnable {

    final AuthCheckTimerTask timerTask;

    AuthCheckTask(AuthCheckTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
    	Logger.log("产品信息页面返回", "isCardReaderRunning："+timerTask.activity.isCardReaderRunning+"___isBluetoothConnect:"+timerTask.activity.isBluetoothConnect);
		// The card reader flag is checked first, so when both flags are true only the tagAuth
		// branch runs.
		if (timerTask.activity.isCardReaderRunning) {
			timerTask.activity.sendMessageManage.sendCommand((byte) 34, null);
			timerTask.activity.operateType = "tagAuth";
			timerTask.activity.startTimer(10000L);
			timerTask.activity.setLayout("tagAuth", true);
		} else if (timerTask.activity.isBluetoothConnect) {
			timerTask.activity.sendMessageManage.sendCommand((byte) 102, null);
			timerTask.activity.operateType = "cardAuth";
			timerTask.activity.startTimer(10000L);
			// Setting this flag here makes the next run of this task take the tagAuth branch.
			timerTask.activity.isCardReaderRunning = true;
			timerTask.activity.setLayout("cardAuth", true);
		}
    }
}
