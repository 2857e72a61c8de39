/*
 * Tag data authorisation reply with a binding flag and the tag id, both kept as strings.
 */
package com.callatix.smartfurniture.bean;

/** 标签数据认证: bind "1" 为有产品, uid 为标签号 */
public class RTagDataAuth extends BaseBean<RTagDataAuth.Data> {
    public static class Data {
        private String bind;
        private String uid;

        public String getBind() {
            return bind;
        }

        public String getUid() {
            return uid;
        }
    }
}
