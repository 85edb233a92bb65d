package com.vk.quiz.host;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

/**
 * Robolectric host setup: Fresco keeps downloaded images in native memory through its native library, which this
 * host lacks (SoLoader's test mode loads nothing). This shadow gives NativeMemoryChunk's native calls Java arrays
 * at made-up addresses, so that Fresco's image fetches complete.
 */
@Implements(NativeMemoryChunk.class)
public class ShadowNativeMemoryChunk {
    private static final TreeMap<Long, byte[]> blocks = new TreeMap<>();
    private static long next = 1 << 20;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long nativeAllocate(int size) {
        long ptr = next;
        next += size + 64;
        blocks.put(ptr, new byte[size]);
        return ptr;
    }

    @Implementation
    protected static synchronized void nativeFree(long ptr) {
        blocks.remove(ptr);
    }

    @Implementation
    protected static synchronized void nativeCopyToByteArray(long ptr, byte[] dst, int offset, int count) {
        Map.Entry<Long, byte[]> b = blocks.floorEntry(ptr);
        System.arraycopy(b.getValue(), (int) (ptr - b.getKey()), dst, offset, count);
    }

    @Implementation
    protected static synchronized void nativeCopyFromByteArray(long ptr, byte[] src, int offset, int count) {
        Map.Entry<Long, byte[]> b = blocks.floorEntry(ptr);
        System.arraycopy(src, offset, b.getValue(), (int) (ptr - b.getKey()), count);
    }

    @Implementation
    protected static synchronized void nativeMemcpy(long dst, long src, int count) {
        byte[] tmp = new byte[count];
        nativeCopyToByteArray(src, tmp, 0, count);
        nativeCopyFromByteArray(dst, tmp, 0, count);
    }

    @Implementation
    protected static synchronized byte nativeReadByte(long ptr) {
        Map.Entry<Long, byte[]> b = blocks.floorEntry(ptr);
        return b.getValue()[(int) (ptr - b.getKey())];
    }
}
