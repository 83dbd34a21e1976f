package com.pririrex.m2490monitor;

/*
 * Decides whether the Test Service is started.
 * Always unavailable in this build.
 */

public class GUITestUtility {

    /**
     * Always false here, so onCreate never starts TestService or enables WebView debugging.
     */
    public static boolean tryLoad() {
        return false;
    }

    public static boolean isAvailable() {
        return false;
    }
}
