/*
 * LitePal-backed record of the reader bound to a user, holding the owner id, the reader's MAC
 * address and its card session. ResponseDispatcher and DeviceInfoStore save it.
 */
package com.callatix.smartfurniture.database;

import org.litepal.crud.DataSupport;

/**
 * 用户绑定的读卡器及其会话
 */
public class DeviceInfo extends DataSupport {
    private int userId;
    private String mac;
    private String cardSession;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getMac() {
        return mac;
    }

    public String getCardSession() {
        return cardSession;
    }

    public void setCardSession(String cardSession) {
        this.cardSession = cardSession;
    }
}
