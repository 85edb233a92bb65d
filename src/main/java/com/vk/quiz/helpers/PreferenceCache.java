/*
 * Read-through cache in front of the "CleverPreferences" SharedPreferences. A getter returns the
 * cached value for a key if present; otherwise it reads the file with the caller's default and
 * caches whatever it gets. Each setter updates the cache first and then writes the file. Every
 * method that touches the map is synchronized on the single instance.
 */
package com.vk.quiz.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.quiz.Live;

import java.util.HashMap;

public class PreferenceCache {

    /**
     * One map holds all value types. Each getter casts to its own type, so reading a key with a
     * different type from the one it was stored with throws a ClassCastException.
     */
    private final HashMap<String, Object> cache;
    private final SharedPreferences preferences;
    private static volatile PreferenceCache instance;

    private PreferenceCache() {
        cache = new HashMap<>();
        preferences = Live.appContext.getSharedPreferences("CleverPreferences", Context.MODE_PRIVATE);
    }

    public synchronized int getInt(String key, int defaultValue) {
        if (cache.containsKey(key)) {
            return (int) cache.get(key);
        }

        // The default is cached along with real values. After getInt("k", 5) on a missing key, a
        // later getInt("k", 7) still returns 5.
        return loadInt(key, defaultValue);
    }

    private synchronized int loadInt(String key, int defaultValue) {
        int value = preferences.getInt(key, defaultValue);
        cache.put(key, value);
        return value;
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        if (cache.containsKey(key)) {
            return (boolean) cache.get(key);
        }

        return loadBoolean(key, defaultValue);
    }

    private synchronized boolean loadBoolean(String key, boolean defaultValue) {
        boolean value = preferences.getBoolean(key, defaultValue);
        cache.put(key, value);
        return value;
    }

    public synchronized String getString(String key, String defaultValue) {
        if (cache.containsKey(key)) {
            return (String) cache.get(key);
        }

        return loadString(key, defaultValue);
    }

    private synchronized String loadString(String key, String defaultValue) {
        String value = preferences.getString(key, defaultValue);
        cache.put(key, value);
        return value;
    }

    public synchronized long getLong(String key, long defaultValue) {
        if (cache.containsKey(key)) {
            return (long) cache.get(key);
        }

        return loadLong(key, defaultValue);
    }

    private synchronized long loadLong(String key, long defaultValue) {
        long value = preferences.getLong(key, defaultValue);
        cache.put(key, value);
        return value;
    }

    /**
     * apply writes to disk asynchronously, but the cache already holds the new value, so reads
     * through this class see it at once.
     */
    public synchronized void putInt(String key, int value) {
        cache.put(key, value);
        preferences.edit().putInt(key, value).apply();
    }

    public synchronized void putLong(String key, long value) {
        cache.put(key, value);
        preferences.edit().putLong(key, value).apply();
    }

    public synchronized void putBoolean(String key, boolean value) {
        cache.put(key, value);
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * commit writes to disk synchronously and blocks the caller until the value is stored.
     */
    public synchronized void putBooleanSync(String key, boolean value) {
        cache.put(key, value);
        preferences.edit().putBoolean(key, value).commit();
    }

    public synchronized void putString(String key, String value) {
        cache.put(key, value);
        preferences.edit().putString(key, value).apply();
    }

    /**
     * The volatile field is read once into a local so the common path takes no lock; the second
     * check inside the lock keeps a single instance.
     */
    public static PreferenceCache getInstance() {
        PreferenceCache localInstance = instance;
        if (localInstance == null) {
            synchronized (PreferenceCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PreferenceCache();
                }
            }
        }
        return localInstance;
    }
}
