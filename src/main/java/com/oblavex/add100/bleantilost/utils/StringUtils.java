package com.oblavex.add100.bleantilost.utils;

public class StringUtils {
    /**
     * True for null or the empty string.
     */
    public static boolean isExpmty(String str) {
        return str == null || str.isEmpty();
    }
}
