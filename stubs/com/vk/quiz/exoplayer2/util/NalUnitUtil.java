// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. NAL unit constants.
package com.vk.quiz.exoplayer2.util;

public final class NalUnitUtil {
    /** The Annex B start code that precedes each NAL unit. */
    public static final byte[] NAL_START_CODE = new byte[] {0, 0, 0, 1};

    private NalUnitUtil() {
    }
}
