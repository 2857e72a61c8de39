/*
 * AES encryption and decryption with keys given either as raw bytes or as a password, where a
 * password key is the MD5 digest of its UTF-8 bytes. Decryption can first derive a sub-key from
 * the key and an index. Every path ends in one private aes method that returns null on a null key
 * or data, or on any cipher failure.
 */
package com.callatix.smartfurniture.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密，失败时返回 null。
 * keyIndex 为 -1 时直接使用密钥，否则使用该密钥的第 keyIndex 个派生密钥。
 */
public class CryptoUtil {

    public static byte[] encrypt(byte[] key, byte[] data) {
        return aes(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] encrypt(String password, byte[] data) {
        return encrypt(passwordKey(password), data);
    }

    public static byte[] encrypt(String password, String text) {
        return encrypt(password, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The index key is derived before decrypting. The encrypt methods take no index, so data to be
     * read with an index must be encrypted under keyAt's result.
     */
    public static byte[] decrypt(byte[] key, byte[] data, int keyIndex) {
        return aes(Cipher.DECRYPT_MODE, keyAt(key, keyIndex), data);
    }

    public static String decrypt(String password, byte[] data, int keyIndex) {
        byte[] plain = decrypt(passwordKey(password), data, keyIndex);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * 以读卡器密钥的第 keyIndex 个派生密钥解密
     */
    public static byte[] crypt(String key, byte[] data, int keyIndex) {
        return decrypt(passwordKey(key), data, keyIndex);
    }

    public static byte[] keyAt(byte[] key, int index) {
        if (index < 0) {
            return key;
        }
        // Appends one byte holding the index and hashes the result. For example, a 16-byte key and
        // index 2 give 17 bytes ending in 0x02. The byte cast wraps, so indexes that differ by 256
        // give the same key.
        byte[] seed = Arrays.copyOf(key, key.length + 1);
        seed[key.length] = (byte) index;
        return CodecUtil.deriveKey(seed);
    }

    private static byte[] passwordKey(String password) {
        return CodecUtil.deriveKey(password.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        if (key == null || data == null) {
            return null;
        }
        try {
            // PKCS5 padding rounds the output up to the next 16 bytes, adding a full block when
            // the input is already aligned: 20 bytes encrypt to 32, and 16 bytes also encrypt to
            // 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            Logger.log("加解密", "失败:" + e.getMessage());
            return null;
        }
    }
}
