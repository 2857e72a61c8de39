/*
 * Login reply. ResponseDispatcher stores its user in SessionManager and its device in
 * DeviceInfoStore and the database.
 */
package com.callatix.smartfurniture.bean;

import com.callatix.smartfurniture.database.DeviceInfo;
import com.callatix.smartfurniture.database.UserInfo;

/** 登录: 用户信息 + 绑定的读卡器 */
public class RLogin extends BaseBean<RLogin.Data> {
    public static class Data {
        private UserInfo user;
        /**
         * Its MAC is also saved under deviceAddress.
         */
        private DeviceInfo device;

        public UserInfo getUser() {
            return user;
        }

        public DeviceInfo getDevice() {
            return device;
        }
    }
}
