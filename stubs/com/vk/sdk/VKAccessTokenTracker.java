// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// Hears, on the main looper, when the stored token changes (sign-in, logout) while tracking.
package com.vk.sdk;

public abstract class VKAccessTokenTracker {

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        VKAccessToken.addTracker(this);
    }

    public void stopTracking() {
        VKAccessToken.removeTracker(this);
    }
}
