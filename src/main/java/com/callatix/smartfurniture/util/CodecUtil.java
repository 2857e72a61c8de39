/*
 * Hashes UTF-8 text with MD5 or SHA-1 into lowercase hex through HexUtil. It also turns a seed
 * into key bytes by taking its MD5 digest. All three go through one MessageDigest helper.
 */
package com.callatix.smartfurniture.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具：MD5 编码、SHA-1 签名和 AES 密钥派生
 */
public class CodecUtil {

    /**
     * MD5 编码，返回小写十六进制
     */
    public static String encode(String text) {
        return HexUtil.toHexString(hash("MD5", text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * SHA-1 签名，返回小写十六进制
     */
    public static String digest(String text) {
        return HexUtil.toHexString(hash("SHA-1", text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 由种子派生 16 字节的 AES 密钥
     */
    public static byte[] deriveKey(byte[] seed) {
        // An MD5 digest is always 16 bytes, a valid AES-128 key length, whatever the seed length.
        return hash("MD5", seed);
    }

    private static byte[] hash(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // The checked lookup failure is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
