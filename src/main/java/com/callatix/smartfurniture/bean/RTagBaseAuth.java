/*
 * Reply type shared by two tag authorisation paths, carrying one key string.
 */
package com.callatix.smartfurniture.bean;

/** 标签认证 (baseAuth / lincense2Auth): baseAuthKey */
public class RTagBaseAuth extends BaseBean<RTagBaseAuth.Data> {
    public static class Data {
        private String baseAuthKey;

        public String getBaseAuthKey() {
            return baseAuthKey;
        }
    }
}
