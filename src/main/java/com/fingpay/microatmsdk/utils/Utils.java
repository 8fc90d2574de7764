/*
 * Small string and logging helpers; logDebug takes its caller from index 1 of a fresh stack trace,
 * since index 0 is logDebug itself.
 */
package com.fingpay.microatmsdk.utils;

import android.util.Log;

public final class Utils {

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Logs where it was called from.
     */
    public static void logDebug() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(caller.getClassName(), caller.getMethodName() + ":" + caller.getLineNumber());
    }
}
