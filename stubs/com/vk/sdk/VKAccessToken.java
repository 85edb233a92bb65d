// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// The signed-in user's token as the server stand-in gave it (GET <server>auth/token), stored in
// SharedPreferences by VKSdk.login and cleared by VKSdk.logout.
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the token string and user ID, with no expiry or secret as the VK SDK's token has, so
 * a stored token here never runs out.
 */
public class VKAccessToken {
    private static final String PREFS = "com.vk.sdk.stand_in.token";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_USER_ID = "user_id";

    private static final List<VKAccessTokenTracker> trackers = new ArrayList<>();

    public String accessToken;
    public String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    /** The stored token, or null when signed out (or before VKSdk.customInitialize). */
    public static VKAccessToken currentToken() {
        // Reads the preferences on every call and builds a new object each time, while the VK SDK
        // caches one current token in a static field.
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return null;
        }
        String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
        if (accessToken == null) {
            return null;
        }
        return new VKAccessToken(accessToken, prefs.getString(KEY_USER_ID, null));
    }

    /** Stores {@code token} (null clears) and tells the trackers. */
    static void replaceToken(VKAccessToken token) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            throw new IllegalStateException("VKSdk.customInitialize was not called");
        }
        VKAccessToken old = currentToken();
        SharedPreferences.Editor editor = prefs.edit().clear();
        if (token != null) {
            editor.putString(KEY_ACCESS_TOKEN, token.accessToken)
                    .putString(KEY_USER_ID, token.userId);
        }
        editor.commit();
        notifyTrackers(old, token);
    }

    static synchronized void addTracker(VKAccessTokenTracker tracker) {
        if (!trackers.contains(tracker)) {
            trackers.add(tracker);
        }
    }

    static synchronized void removeTracker(VKAccessTokenTracker tracker) {
        trackers.remove(tracker);
    }

    private static void notifyTrackers(final VKAccessToken oldToken, final VKAccessToken newToken) {
        final List<VKAccessTokenTracker> copy;
        synchronized (VKAccessToken.class) {
            if (trackers.isEmpty() || oldToken == null && newToken == null) {
                return;
            }
            copy = new ArrayList<>(trackers);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (VKAccessTokenTracker tracker : copy) {
                tracker.onVKAccessTokenChanged(oldToken, newToken);
            }
        });
    }

    private static SharedPreferences prefs() {
        Context context = VKUIHelper.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public String toString() {
        return "VKAccessToken{userId=" + userId + "}";
    }
}
