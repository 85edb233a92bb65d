// Stand-in for com.crashlytics.android.Crashlytics (crash reporting kit), written from the app's calls.
// Logs what it is given; sends nothing.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            Log.i(TAG, "build core=" + core);
            return new Crashlytics();
        }
    }
}
