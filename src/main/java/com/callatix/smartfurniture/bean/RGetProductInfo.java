/*
 * Product info reply carrying the product record as one encoded string.
 */
package com.callatix.smartfurniture.bean;

/** 产品信息: product 为加密后的 Base64 */
public class RGetProductInfo extends BaseBean<RGetProductInfo.Data> {
    public static class Data {
        private String product;

        public String getProduct() {
            return product;
        }
    }
}
