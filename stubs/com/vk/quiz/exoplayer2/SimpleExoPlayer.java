// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. It decodes and renders nothing: prepare() reports BUFFERING, opens the source on
// a background thread and reads its headers, then reports READY (with the video size and duration the
// headers give) or, when the source cannot be read, a player error and IDLE. While READY and
// playWhenReady, the position follows the clock; at the end of a known duration it reports ENDED.
// Every event reaches the listeners on the main looper.
package com.vk.quiz.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.vk.quiz.exoplayer2.source.ExtractorMediaSource;
import com.vk.quiz.exoplayer2.source.TrackGroupArray;
import com.vk.quiz.exoplayer2.trackselection.DefaultTrackSelector;
import com.vk.quiz.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    /** Told about the video's size and first frame. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private static final int DISCONTINUITY_REASON_SEEK = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_READY && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) {
                basePositionMs = durationMs;
                setState(STATE_ENDED);
                ExoHelper.record("ended");
            } else {
                scheduleEndCheck();
            }
        }
    };

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private int generation;
    private Format videoFormat;
    private long durationMs = C.TIME_UNSET;
    private long basePositionMs;
    private long clockStartMs;
    private Timeline timeline;
    private TextureView textureView;
    private Surface surface;

    SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector) {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    /** The surface the video goes to (nothing is drawn on it: see the top of the file). */
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    /** The video's format once the source is ready, null before. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    @Override
    public void prepare(final ExtractorMediaSource mediaSource) {
        if (released) {
            return;
        }
        final int loadGeneration = ++generation;
        videoFormat = null;
        durationMs = C.TIME_UNSET;
        timeline = null;
        basePositionMs = 0;
        mainHandler.removeCallbacks(endCheck);
        ExoHelper.record("prepare " + mediaSource.getUri());
        setState(STATE_BUFFERING);
        post(new Event() {
            @Override
            void send(EventListener l) {
                l.onLoadingChanged(true);
            }
        });
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ExtractorMediaSource.MediaInfo info = mediaSource.load();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released && loadGeneration == generation) {
                                onSourceReady(info);
                            }
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released && loadGeneration == generation) {
                                onSourceError(e);
                            }
                        }
                    });
                }
            }
        }, "ExoPlayerLoader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onSourceReady(ExtractorMediaSource.MediaInfo info) {
        videoFormat = info.format;
        durationMs = info.durationMs;
        final Timeline readyTimeline = new SingleWindowTimeline(durationMs);
        timeline = readyTimeline;
        ExoHelper.record("ready " + videoFormat.width + "x" + videoFormat.height + " " + durationMs);
        post(new Event() {
            @Override
            void send(EventListener l) {
                l.onTimelineChanged(readyTimeline, null);
                l.onTracksChanged(new TrackGroupArray(1), new TrackSelectionArray(1));
                l.onLoadingChanged(false);
            }
        });
        if (videoFormat.width != Format.NO_VALUE) {
            final Format format = videoFormat;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (released) {
                        return;
                    }
                    for (VideoListener l : videoListeners) {
                        l.onVideoSizeChanged(format.width, format.height, 0, 1f);
                    }
                }
            });
        }
        clockStartMs = SystemClock.elapsedRealtime();
        setState(STATE_READY);
        scheduleEndCheck();
    }

    private void onSourceError(Exception e) {
        ExoHelper.record("error " + e);
        final ExoPlaybackException error = new ExoPlaybackException(e);
        post(new Event() {
            @Override
            void send(EventListener l) {
                l.onLoadingChanged(false);
                l.onPlayerError(error);
            }
        });
        setState(STATE_IDLE);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        basePositionMs = getCurrentPosition();
        clockStartMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        notifyState();
        scheduleEndCheck();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekToDefaultPosition() {
        seekTo(0);
    }

    @Override
    public void seekToDefaultPosition(int windowIndex) {
        if (timeline == null || windowIndex < 0 || windowIndex >= timeline.getWindowCount()) {
            throw new IndexOutOfBoundsException("No window " + windowIndex);
        }
        seekTo(0);
    }

    @Override
    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) {
            position = Math.min(position, durationMs);
        }
        basePositionMs = position;
        clockStartMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && (durationMs == C.TIME_UNSET || position < durationMs)) {
            setState(STATE_READY);
        }
        post(new Event() {
            @Override
            void send(EventListener l) {
                l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
                l.onSeekProcessed();
            }
        });
        scheduleEndCheck();
    }

    @Override
    public void stop() {
        generation++;
        mainHandler.removeCallbacks(endCheck);
        basePositionMs = getCurrentPosition();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        ExoHelper.record("release");
        released = true;
        generation++;
        mainHandler.removeCallbacks(endCheck);
        listeners.clear();
        videoListeners.clear();
        textureView = null;
        surface = null;
        state = STATE_IDLE;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (state == STATE_READY && playWhenReady) {
            position += SystemClock.elapsedRealtime() - clockStartMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long getBufferedPosition() {
        // The whole file counts as loadable once its headers were read.
        if ((state == STATE_READY || state == STATE_ENDED) && durationMs != C.TIME_UNSET) {
            return durationMs;
        }
        return getCurrentPosition();
    }

    private void scheduleEndCheck() {
        mainHandler.removeCallbacks(endCheck);
        if (!released && state == STATE_READY && playWhenReady && durationMs != C.TIME_UNSET) {
            mainHandler.postDelayed(endCheck, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        if (state == STATE_READY) {
            basePositionMs = getCurrentPosition();
        }
        state = newState;
        clockStartMs = SystemClock.elapsedRealtime();
        notifyState();
    }

    private void notifyState() {
        final boolean ready = playWhenReady;
        final int s = state;
        post(new Event() {
            @Override
            void send(EventListener l) {
                l.onPlayerStateChanged(ready, s);
            }
        });
    }

    private abstract static class Event {
        abstract void send(EventListener listener);
    }

    /** Delivers event on the main looper to the listeners registered now and still registered then. */
    private void post(final Event event) {
        final List<EventListener> receivers = new ArrayList<>(listeners);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (EventListener l : receivers) {
                    if (listeners.contains(l)) {
                        event.send(l);
                    }
                }
            }
        });
    }

    /** One window: seekable when its duration is known, not live. */
    private static final class SingleWindowTimeline extends Timeline {
        private final long durationMs;

        SingleWindowTimeline(long durationMs) {
            this.durationMs = durationMs;
        }

        @Override
        public int getWindowCount() {
            return 1;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, boolean setIds) {
            if (windowIndex != 0) {
                throw new IndexOutOfBoundsException("No window " + windowIndex);
            }
            window.durationMs = durationMs;
            window.isSeekable = durationMs != C.TIME_UNSET;
            window.isDynamic = false;
            return window;
        }
    }
}
