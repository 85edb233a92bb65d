package com.vk.quiz.helpers;

import android.util.Log;

/**
 * Trace of the long-poll, heartbeat and start-data steps. Unlike DebugLog it always writes.
 */
public class TraceLog {
    public static void log(String text) {
        Log.i("TraceLog", text);
    }
}
