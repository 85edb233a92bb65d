// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. The tracks selected for playback, as the type onTracksChanged names.
package com.vk.quiz.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
