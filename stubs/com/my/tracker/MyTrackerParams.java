// Stand-in for com.my.tracker.MyTrackerParams (user parameters of the myTracker SDK), written from the
// app's calls. Holds and logs the values it is given.
package com.my.tracker;

import android.util.Log;

public class MyTrackerParams {
    private static final String TAG = "MyTracker";
    private int gender;
    private String customUserId;

    public void setGender(int gender) {
        this.gender = gender;
        Log.i(TAG, "setGender " + gender);
    }

    public void setCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        Log.i(TAG, "setCustomUserId " + customUserId);
    }

    @Override
    public String toString() {
        return "{gender=" + gender + ", customUserId=" + customUserId + "}";
    }
}
