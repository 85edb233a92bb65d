// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. Creates players.
package com.vk.quiz.exoplayer2;

import android.content.Context;

import com.vk.quiz.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer(context, trackSelector);
    }
}
