// Stand-in for com.my.tracker.MyTrackerParams (user parameters of the myTracker SDK), written from the
// app's calls. Holds and logs the values it is given.
package com.my.tracker;

import android.util.Log;

public class MyTrackerParams {
    private static final String TAG = "MyTracker";
    private int age;
    private String customUserId;

    public void setAge(int age) {
        this.age = age;
        Log.i(TAG, "setAge " + age);
    }

    public void setCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        Log.i(TAG, "setCustomUserId " + customUserId);
    }

    @Override
    public String toString() {
        return "{age=" + age + ", customUserId=" + customUserId + "}";
    }
}
