// Stand-in for com.my.tracker.MyTracker (myTracker analytics SDK), written from the app's calls.
// Logs what it is given; sends nothing.
package com.my.tracker;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MyTracker {
    private static final String TAG = "MyTracker";
    private static final MyTrackerParams params = new MyTrackerParams();

    /**
     * Logs the key and ignores the context; the real SDK creates a tracker for that key here.
     */
    public static void createTracker(String sdkKey, Context context) {
        Log.i(TAG, "createTracker key=" + sdkKey);
    }

    public static void initTracker() {
        Log.i(TAG, "initTracker");
    }

    public static MyTrackerParams getTrackerParams() {
        return params;
    }

    public static void trackInviteEvent(Map<String, String> eventParams) {
        Log.i(TAG, "trackInviteEvent " + eventParams);
    }

    public static void trackLoginEvent() {
        Log.i(TAG, "trackLoginEvent");
    }

    public static void flush() {
        Log.i(TAG, "flush params=" + params);
    }
}
