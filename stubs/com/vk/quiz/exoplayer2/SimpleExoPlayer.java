// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. It decodes and renders nothing: prepare() reports BUFFERING, opens the source on a
// background thread and reads from it, then reports READY or, when the source cannot be read, a player error
// and IDLE. It learns no video size and runs no clock: the position is where the last seek put it.
// Every event reaches the listeners on the main looper.
package com.vk.quiz.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.vk.quiz.exoplayer2.source.MediaSource;
import com.vk.quiz.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    /** Told about the video's size and first frame; the stand-in knows neither, so it never calls one. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private int generation;
    private Format videoFormat;
    private long positionMs;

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
    }

    /** Nothing is drawn (see the top of the file). */
    public void setVideoTextureView(TextureView textureView) {
    }

    /** Nothing is drawn (see the top of the file). */
    public void setVideoSurface(Surface surface) {
    }

    /** The video's format once the source is ready (its size unknown), null before. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        if (released) {
            return;
        }
        final int loadGeneration = ++generation;
        videoFormat = null;
        positionMs = 0;
        ExoHelper.record("prepare " + mediaSource.getUri());
        setState(STATE_BUFFERING);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    mediaSource.load();
                } catch (IOException | RuntimeException e) {
                    failure = e;
                }
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released || loadGeneration != generation) {
                            return;
                        }
                        if (error == null) {
                            onSourceReady();
                        } else {
                            onSourceError(error);
                        }
                    }
                });
            }
        }, "ExoPlayerLoader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onSourceReady() {
        videoFormat = new Format(Format.NO_VALUE, Format.NO_VALUE);
        ExoHelper.record("ready");
        setState(STATE_READY);
    }

    private void onSourceError(Exception e) {
        ExoHelper.record("error " + e);
        final ExoPlaybackException error = new ExoPlaybackException(e);
        post(new Event() {
            @Override
            void send(EventListener l) {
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
        this.playWhenReady = playWhenReady;
        notifyState();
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
        seekTo(0);
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
    }

    @Override
    public void stop() {
        generation++;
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
        listeners.clear();
        state = STATE_IDLE;
    }

    /** None: the stand-in knows no windows. */
    @Override
    public Timeline getCurrentTimeline() {
        return null;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        return C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public long getBufferedPosition() {
        return positionMs;
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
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
}
