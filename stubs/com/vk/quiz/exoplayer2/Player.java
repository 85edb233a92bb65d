// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. The player interface: playback states, the event listener and the controls the app calls.
package com.vk.quiz.exoplayer2;

import com.vk.quiz.exoplayer2.source.TrackGroupArray;
import com.vk.quiz.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Declares only the controls the app calls. The real interface has more, such as setRepeatMode and
 * setShuffleModeEnabled, which the repeat and shuffle callbacks below report on.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity(int reason);

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

        void onSeekProcessed();
    }

    /** An EventListener that does nothing on every event; subclasses override what they need. */
    abstract class DefaultEventListener implements EventListener {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onSeekProcessed() {
        }
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekToDefaultPosition();

    void seekToDefaultPosition(int windowIndex);

    void seekTo(long positionMs);

    void stop();

    void release();

    Timeline getCurrentTimeline();

    int getCurrentWindowIndex();

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();
}
