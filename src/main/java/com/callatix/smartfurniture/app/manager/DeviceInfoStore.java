/*
 * Lazily created singleton holding the reader records the app uses. updateDeviceInfo copies the
 * user id and card session onto the held record and saves it with LitePal.
 */
package com.callatix.smartfurniture.app.manager;

import com.callatix.smartfurniture.database.DeviceInfo;

/**
 * 读卡器信息管理：deviceInfo 为当前用户绑定的读卡器，currentDevice 为正在连接的读卡器
 */
public class DeviceInfoStore {
    private static DeviceInfoStore instance;

    public DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Starts as the same object as deviceInfo, so changes through either field are seen by both
     * until one of them is reassigned.
     */
    public DeviceInfo currentDevice = deviceInfo;

    public static DeviceInfoStore getInstance() {
        if (instance == null) {
            instance = new DeviceInfoStore();
        }
        return instance;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 保存读卡器会话
     */
    public void updateDeviceInfo(DeviceInfo info) {
        deviceInfo.setUserId(info.getUserId());
        deviceInfo.setCardSession(info.getCardSession());
        // saveThrows raises an exception when the save fails rather than returning false.
        deviceInfo.saveThrows();
    }
}
