/*
 * On the UI thread, sends command 102, marks operateType as cardAuth and starts a 10000 ms timer,
 * without checking flags or changing the layout.
 */
package com.callatix.smartfurniture.ui.activity;

/**
 * 进行刷卡认证
 * 
 */
class CardAuthTask implements Runnable {

    final CardAuthTimerTask timerTask;

    CardAuthTask(CardAuthTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.activity.sendMessageManage.sendCommand((byte) 102, null);
        timerTask.activity.operateType = "cardAuth";
        timerTask.activity.startTimer(10000L);
    }
}
