/*
 * Wraps Android's Log error and info calls behind isEnabled, which returns false, so none of these
 * methods write anything to the log.
 */
package com.vk.quiz.helpers;

import android.util.Log;

public class DebugLog {
    public static void error(String tag, String text) {
        if (isEnabled()) {
            Log.e(tag, text);
        }
    }

    public static void errorWithThrowable(String tag, String text, Throwable e) {
        if (isEnabled()) {
            Log.e(tag, text, e);
        }
    }

    public static void info(String tag, String text) {
        if (isEnabled()) {
            Log.i(tag, text);
        }
    }

    private static boolean isEnabled() {
        return false;
    }
}
