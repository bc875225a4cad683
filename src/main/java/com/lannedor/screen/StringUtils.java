/*
 * Null-aware string equality: two nulls are equal, while a null and any text are not.
 */
package com.lannedor.screen;

public class StringUtils {
    /** Equal texts, or both null. */
    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
