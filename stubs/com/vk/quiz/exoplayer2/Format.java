// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. The video format a player reports: its size in pixels, or NO_VALUE when unknown.
package com.vk.quiz.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;

    public final int width;
    public final int height;

    public Format(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
