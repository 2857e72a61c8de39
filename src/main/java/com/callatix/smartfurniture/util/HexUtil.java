/*
 * Converts byte arrays to lowercase hex, optionally space separated, and parses hex text back to
 * bytes after removing colons.
 */
package com.callatix.smartfurniture.util;

import java.nio.charset.StandardCharsets;

/**
 * 十六进制转换
 */
public class HexUtil {

    public static String toHexString(byte[] data) {
        return toHexString(data, false);
    }

    /**
     * @param spaced 为 true 时字节之间以空格分隔（用于日志）
     */
    public static String toHexString(byte[] data, boolean spaced) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (spaced && sb.length() > 0) {
                sb.append(' ');
            }
            // b & 0xff turns the signed byte into 0..255, so -1 prints as ff rather than a
            // negative value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 字符串 UTF-8 字节的十六进制
     */
    public static String toHexString(String text) {
        return toHexString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 十六进制转字节，忽略 MAC 地址中的 ':'
     */
    public static byte[] toBytes(String hex) {
        String digits = hex.replace(":", "");
        // Two digits make one byte, and an odd trailing digit is ignored: "AB:C" gives the single
        // byte 0xab. A non-hex character throws NumberFormatException.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
