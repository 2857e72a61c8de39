/*
 * LitePal-backed record of the logged-in user with plain getters and setters. ResponseDispatcher
 * hands it to SessionManager after a successful login.
 */
package com.callatix.smartfurniture.database;

import org.litepal.crud.DataSupport;

/**
 * 登录用户
 */
public class UserInfo extends DataSupport {
    /**
     * Plain int, so a value missing from the JSON reads as 0.
     */
    private int userId;
    private String userName;
    private String localName;
    /**
     * The session id, cookie and temp key are opaque strings with no checks in this class.
     */
    private String userSessionId;
    private String cookie;
    private String tempKey;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public void setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getTempKey() {
        return tempKey;
    }

    public void setTempKey(String tempKey) {
        this.tempKey = tempKey;
    }
}
