// Stand-in for the maker's base library (com.hmc, not served): string and null checks.
package com.hmc.utils;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }
}
