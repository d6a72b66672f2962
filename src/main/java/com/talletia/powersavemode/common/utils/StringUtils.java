/*
 * Tests for a non-null, non-empty string; a string of only spaces counts as text.
 */
package com.talletia.powersavemode.common.utils;

public class StringUtils {
    public static boolean hasText(String srcString) {

        return srcString != null && srcString.length() > 0;
    }
}
