/*
 * LitePal-backed record holding the access token returned by the authorise request.
 */
package com.callatix.smartfurniture.database;

import org.litepal.crud.DataSupport;

/**
 * 接口访问令牌
 */
public class TokenInfo extends DataSupport {
    private String token;

    public String getToken() {
        return token;
    }
}
