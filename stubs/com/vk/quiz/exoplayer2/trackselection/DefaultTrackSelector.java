// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. Chooses the tracks to play; the stand-in plays the source as a whole.
package com.vk.quiz.exoplayer2.trackselection;

public class DefaultTrackSelector {
    public DefaultTrackSelector() {
    }
}
