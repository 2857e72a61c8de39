/*
 * On a cache-clear callback, calls setLayout with false for whichever of connBluetooth, cardAuth
 * or tagAuth operateType currently holds.
 */
package com.callatix.smartfurniture.ui.activity;

import com.callatix.smartfurniture.callback.CacheClearCallback;

/**
 * 恢复各页面UI
 * 
 */
class LayoutRefreshCallback implements CacheClearCallback {

    final MainActivity activity;

    LayoutRefreshCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void clearCache() {
		// Comparing from the literal keeps a null operateType from throwing, and any other value
		// leaves the layout unchanged.
		if ("connBluetooth".equals(activity.operateType)) {
			activity.setLayout("connBluetooth", false);
		} else if ("cardAuth".equals(activity.operateType)) {
			activity.setLayout("cardAuth", false);
		} else if("tagAuth".equals(activity.operateType)) {
			activity.setLayout("tagAuth", false);
		}
    }
}
