package com.vk.quiz.helpers;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;

import java.util.HashSet;

public class MemoryTrimDispatcher implements MemoryTrimmableRegistry {
    /**
     * A HashSet, so registering the same trimmable twice stores it once.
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
     * Only levels 80, 60, 40, 15 and 10 trigger a trim, and any other level does nothing. Both 80
     * and 15 map to OnCloseToDalvikHeapLimit.
     */
    public void trimForLevel(int level) {
        switch (level) {
            case 80:
                dispatchTrim(MemoryTrimType.OnCloseToDalvikHeapLimit);
                break;
            case 60:
                dispatchTrim(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground);
                break;
            case 40:
                dispatchTrim(MemoryTrimType.OnAppBackgrounded);
                break;
            case 15:
                dispatchTrim(MemoryTrimType.OnCloseToDalvikHeapLimit);
                break;
            case 10:
                dispatchTrim(MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
                break;
            default:
                break;
        }

    }

    private void dispatchTrim(MemoryTrimType type) {
        // Trimmables must not register or unregister from inside trim, because the set is being
        // iterated.
        for (MemoryTrimmable trimmable : trimmables) {
            trimmable.trim(type);
        }
    }
}
