/*
 * Serves as Fresco's memory-trim registry. Trimmable objects register and unregister themselves,
 * and trimForLevel turns an Android ComponentCallbacks2 trim level into a Fresco MemoryTrimType.
 * That type is then passed to every registered object. Nothing happens until a caller forwards
 * trim levels into trimForLevel. The set is a plain HashSet, so registration and dispatch are not
 * synchronized.
 */
package com.vk.quiz.helpers;

import android.content.ComponentCallbacks2;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;

import java.util.HashSet;

public class MemoryTrimDispatcher implements MemoryTrimmableRegistry {
    /**
     * A HashSet ignores duplicate registrations, so an object registered twice is still trimmed
     * once per dispatch and one unregister removes it.
     */
    private final HashSet<MemoryTrimmable> trimmables = new HashSet<>();

    @Override
    public void registerMemoryTrimmable(MemoryTrimmable trimmable) {
        trimmables.add(trimmable);
    }

    @Override
    public void unregisterMemoryTrimmable(MemoryTrimmable trimmable) {
        trimmables.remove(trimmable);
    }

    /**
     * Only the levels COMPLETE (80), MODERATE (60), BACKGROUND (40), RUNNING_CRITICAL (15) and
     * RUNNING_LOW (10) trigger a trim, and any other level does nothing. Both COMPLETE and
     * RUNNING_CRITICAL map to OnCloseToDalvikHeapLimit.
     */
    public void trimForLevel(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                dispatchTrim(MemoryTrimType.OnCloseToDalvikHeapLimit);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                dispatchTrim(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                dispatchTrim(MemoryTrimType.OnAppBackgrounded);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                dispatchTrim(MemoryTrimType.OnCloseToDalvikHeapLimit);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                dispatchTrim(MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
                break;
            default:
                break;
        }

    }

    /**
     * trim() implementations must not register or unregister during this loop, because changing
     * the HashSet mid-iteration throws ConcurrentModificationException.
     */
    private void dispatchTrim(MemoryTrimType type) {
        for (MemoryTrimmable trimmable : trimmables) {
            trimmable.trim(type);
        }
    }
}
