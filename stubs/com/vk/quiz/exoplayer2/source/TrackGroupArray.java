// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. The track groups a source exposes, as the type onTracksChanged names.
package com.vk.quiz.exoplayer2.source;

public final class TrackGroupArray {
}
