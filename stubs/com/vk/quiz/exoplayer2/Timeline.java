// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. The windows (items) a player can play and seek in.
package com.vk.quiz.exoplayer2;

public abstract class Timeline {

    /** One window of a timeline. */
    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
    }

    public abstract int getWindowCount();

    /** Fills window with the window at windowIndex and returns it. */
    public abstract Window getWindow(int windowIndex, Window window, boolean setIds);

    public final Window getWindow(int windowIndex, Window window) {
        return getWindow(windowIndex, window, false);
    }
}
