/*
 * Treats null, empty and whitespace-only text as blank.
 */
package com.callatix.smartfurniture.util;

public class StringUtil {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
