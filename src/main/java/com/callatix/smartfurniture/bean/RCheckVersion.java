/*
 * Version-check reply whose data gives an update flag and the download address used when an update
 * is needed.
 */
package com.callatix.smartfurniture.bean;

/** 版本检测: flag 0 可用, 1 需升级 (downLoadUrl) */
public class RCheckVersion extends BaseBean<RCheckVersion.Data> {
    public static class Data {
        private int flag;
        private String downLoadUrl;

        public int getFlag() {
            return flag;
        }

        public String getDownLoadUrl() {
            return downLoadUrl;
        }
    }
}
