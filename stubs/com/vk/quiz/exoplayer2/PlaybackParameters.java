// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. Playback speed and pitch, as the type onPlaybackParametersChanged names.
package com.vk.quiz.exoplayer2;

public final class PlaybackParameters {
}
