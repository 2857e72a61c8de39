/*
 * Passes the index as decimal text (3 becomes "3") together with the key to CryptoUtil.encrypt.
 */
package com.callatix.smartfurniture.d.a;

import com.callatix.smartfurniture.util.CryptoUtil;

/**
 * 标签认证数据加密：以序号为口令加密平台返回的认证密钥
 */
public class Encryptor {

    public static byte[] encrypt(String key, int index) {
        return CryptoUtil.encrypt(String.valueOf(index), key);
    }
}
