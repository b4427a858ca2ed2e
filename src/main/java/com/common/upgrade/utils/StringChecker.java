package com.common.upgrade.utils;

/**
 * String tests of the upgrade module.
 */
public class StringChecker {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
