// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// Holds the application context given to VKSdk.customInitialize.
package com.vk.sdk;

import android.content.Context;

public class VKUIHelper {
    private static volatile Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    static void setApplicationContext(Context context) {
        applicationContext = context == null ? null : context.getApplicationContext();
    }
}
