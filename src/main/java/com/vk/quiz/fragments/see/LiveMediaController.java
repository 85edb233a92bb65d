/*
 * A playback control overlay that inflates its own layout, attaches one listener object to an
 * ExoPlayer, and keeps a current-time label, a total-time label and a per-mille seek bar in step
 * with the player. Construction, setPlayer and the player callbacks all lead into updateProgress,
 * which fades the top controls out while the duration is not positive and reposts itself on the
 * view's queue while the player is neither idle nor ended. A seek-bar drag freezes those updates
 * through userSeeking and seeks when it is released. Media keys toggle playback or jump between
 * timeline windows, then call the onKeyAction hook.
 */
package com.vk.quiz.fragments.see;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.exoplayer2.C;
import com.vk.quiz.exoplayer2.ExoPlaybackException;
import com.vk.quiz.exoplayer2.ExoPlayer;
import com.vk.quiz.exoplayer2.PlaybackParameters;
import com.vk.quiz.exoplayer2.Player;
import com.vk.quiz.exoplayer2.Timeline;
import com.vk.quiz.exoplayer2.source.TrackGroupArray;
import com.vk.quiz.exoplayer2.trackselection.TrackSelectionArray;
import com.vk.quiz.helpers.DebugLog;

import java.util.Formatter;
import java.util.Locale;

public class LiveMediaController extends FrameLayout {

    public interface VisibilityListener {

    }

    /**
     * Reused Timeline.Window that getWindow fills in place, so timeline lookups allocate nothing.
     */
    private final Timeline.Window window;
    private final StringBuilder formatBuilder;
    /**
     * Writes into formatBuilder; formatTime empties the builder before each format so the two can
     * be reused for every label.
     */
    private final Formatter formatter;

    /**
     * A single instance serves as player, click and seek-bar listener, so the same object that
     * setPlayer adds is the one it later removes.
     */
    private final ControlListener listener;
    private final TextView totalTimeView;
    private final TextView currentTimeView;
    private final SeekBar seekBar;
    private final ImageButton playPauseButton;
    private RelativeLayout controlsTop;

    private VisibilityListener visibilityListener;
    private ExoPlayer player;

    /**
     * True between touch start and stop on the seek bar; while set, updateProgress leaves the bar
     * and the current-time label alone so the drag is not overwritten.
     */
    private boolean userSeeking;
    /**
     * Although false at first, the constructor's updateAll runs with no player, sees a zero
     * duration and sets it to true.
     */
    private boolean controlsHidden;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            onHide();
        }
    };

    /**
     * Last position in milliseconds written by updateProgress and returned by getProgress; it
     * keeps updating during a drag.
     */
    private long progress;
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    private int showDurationMs = 5000;

    /**
     * The listener is built before inflation so it can be attached to the seek bar and button as
     * soon as they are found.
     */
    public LiveMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DebugLog.info(getClass().getName(),"LiveMediaController");

        window = new Timeline.Window();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        listener = new ControlListener();


        LayoutInflater.from(context).inflate(R.layout.live_mediacontroller, this);
        totalTimeView = (TextView) findViewById(R.id.liveMediacontroller_time_total);
        currentTimeView = (TextView) findViewById(R.id.liveMediacontroller_time_current);
        seekBar = (SeekBar) findViewById(R.id.liveMediacontroller_seekbar);
        controlsTop = (RelativeLayout) findViewById(R.id.liveControllerViewTop);
        seekBar.setOnSeekBarChangeListener(listener);
        // The bar runs 0 to 1000, which is the scale progressFromPosition and positionFromProgress
        // divide and multiply by.
        seekBar.setMax(1000);
        playPauseButton = (ImageButton) findViewById(R.id.liveMediacontroller_play_pause);
        playPauseButton.setOnClickListener(listener);
        controlsTop.setAlpha(0);

        updateAll();
    }

    public LiveMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public long getProgress() {
        return  progress;
    }

    /**
     * Detaches the listener from any previous player before attaching to the new one, so the old
     * player no longer drives this view; null is accepted and leaves no player attached.
     */
    public void setPlayer(ExoPlayer player) {
        if (this.player != null) {
            this.player.removeListener(listener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(listener);
        }
        DebugLog.info(getClass().getName(),"nnnad mediacontroller setPlayer");
        updateAll();
    }

    /**
     * No refresh runs here; an already posted progressUpdater still fires once, finds no player,
     * shows 00:00, hides the controls and does not repost.
     */
    public void releasePlayer() {
        if (this.player != null) {
            this.player.removeListener(listener);
        }
        this.player = null;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setShowDurationMs(int showDurationMs) {
        this.showDurationMs = showDurationMs;
    }


    /**
     * Acts only when the state changes, so the once-a-second calls from updateProgress do not
     * restart the fade. A running fade is cancelled before the new one starts; fading out takes
     * 200 ms and fading in 500 ms. The bar and button are disabled while hidden so they take no
     * input.
     */
    private void setControlsHidden(boolean hide) {
        DebugLog.info(getClass().getName(),"mbbaad hider hide=" + hide + " hidden=" + controlsHidden);
        if(hide) {
            if (!controlsHidden) {
                controlsHidden = true;
                DebugLog.info(getClass().getName(),"mbbaad hider set alpha 0");
                controlsTop.animate().cancel();
                controlsTop.animate().alpha(0).setDuration(200).start();
                seekBar.setEnabled(false);
                playPauseButton.setEnabled(false);
            }
        } else {
            if (controlsHidden) {
                controlsHidden = false;
                controlsTop.animate().cancel();
                DebugLog.info(getClass().getName(),"mbbaad hider set alpha 1");
                controlsTop.animate().alpha(1.0f).setDuration(500).start();
                seekBar.setEnabled(true);
                playPauseButton.setEnabled(true);
            }
        }
    }

    private void updateAll() {
        DebugLog.info(getClass().getName(),"trardafaaa mediacontroller updateAll");
        updatePlayPause();
        updateSeekable();
        updateProgress();
    }

    private void updatePlayPause() {
        if (player != null) {
            player.getPlayWhenReady();
        }
    }

    private void updateSeekable() {
        try {
            Timeline timeline = player != null ? player.getCurrentTimeline() : null;
            boolean haveNonEmptyTimeline = (timeline != null);
            if (haveNonEmptyTimeline) {
                int windowIndex = player.getCurrentWindowIndex();
                timeline.getWindow(windowIndex, window);
                timeline.getWindowCount();
            }
            // The seek bar is enabled whatever the timeline holds, unless the controls are hidden.
            // An exception from the timeline lookup is swallowed and leaves the enabled state
            // unchanged.
            seekBar.setEnabled(!controlsHidden);
        } catch (Exception e) {

        }
    }

    /**
     * A duration of zero or less hides the controls, and the labels show 00:00 for it.
     */
    private void updateProgress() {
        DebugLog.info(getClass().getName(),"mbbaad mediacontroller updateProgress 1");
        DebugLog.info(getClass().getName(),"mbbaad mediacontroller updateProgress 2");
        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        DebugLog.info(getClass().getName(),"mbbaad duration ="+duration );
        if (duration <= 0) {
            setControlsHidden(true);
        } else {
            setControlsHidden(false);
        }

        progress = position;
        DebugLog.info(getClass().getName(),"nnnad mediacontroller duration =" + duration);
        totalTimeView.setText(formatTime(duration));
        if (!userSeeking) {
            currentTimeView.setText(formatTime(position));
        }
        if (!userSeeking) {
            seekBar.setProgress(progressFromPosition(position));
        }
        long bufferedPosition = player != null ? player.getBufferedPosition() : 0;
        seekBar.setSecondaryProgress(progressFromPosition(bufferedPosition));


        // Remove scheduled updates.
        removeCallbacks(progressUpdater);
        // Schedule an update if necessary.
        int playbackState = player == null ? ExoPlayer.STATE_IDLE : player.getPlaybackState();
        if (playbackState != ExoPlayer.STATE_IDLE && playbackState != ExoPlayer.STATE_ENDED) {
            long delayMs;
            // While playing, the next tick lands on the next whole second of position: at 3,750 ms
            // the delay is 250 ms; at 3,900 ms it would be 100, below 200, so 1,100 ms is used and
            // the tick lands at 5,000 ms. Paused or buffering polls every 1,000 ms.
            if (player.getPlayWhenReady() && playbackState == ExoPlayer.STATE_READY) {
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                delayMs = 1000;
            }
            postDelayed(progressUpdater, delayMs);
        }
    }

    /**
     * Rounds to the nearest second: 65,400 ms gives 65 s and "01:05"; 3,599,600 ms gives 3,600 s
     * and "1:00:00". C.TIME_UNSET is shown as zero.
     */
    private String formatTime(long timeMs) {
        if (timeMs == C.TIME_UNSET) {
            timeMs = 0;
        }
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Maps a position to the 0 to 1000 bar scale: 30,000 ms of a 120,000 ms duration gives 250. An
     * unset or zero duration gives 0 instead of dividing by zero.
     */
    private int progressFromPosition(long position) {
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        return duration == C.TIME_UNSET || duration == 0
                ? 0
                : (int) ((position * 1000) / duration);
    }

    /**
     * Inverse of progressFromPosition: 250 of a 120,000 ms duration gives 30,000 ms; an unset
     * duration gives 0.
     */
    private long positionFromProgress(int progress) {
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        return duration == C.TIME_UNSET ? 0 : (duration * progress) / 1000;
    }

    /**
     * Goes to the previous window's default position when this is not the first window and either
     * playback is within its first 3 s or the window is dynamic and not seekable; in every other
     * case the current window restarts at 0.
     */
    private void seekToPrevious() {
        if (player == null) {
            return;
        }
        Timeline timeline = player.getCurrentTimeline();
        if (timeline == null) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        timeline.getWindow(windowIndex, window);
        if (windowIndex > 0 && (player.getCurrentPosition() <= 3000
                || (window.isDynamic && !window.isSeekable))) {
            player.seekToDefaultPosition(windowIndex - 1);
        } else {
            player.seekTo(0);
        }
    }

    /**
     * Advances to the next window's default position; on the last window it re-seeks to the
     * current window's default position only when that window is dynamic, and otherwise does
     * nothing.
     */
    private void seekToNext() {
        if (player == null) {
            return;
        }
        Timeline timeline = player.getCurrentTimeline();
        if (timeline == null) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        if (windowIndex < timeline.getWindowCount() - 1) {
            player.seekToDefaultPosition(windowIndex + 1);
        } else if (timeline.getWindow(windowIndex, window, false).isDynamic) {
            player.seekToDefaultPosition();
        }

    }

    /**
     * Only key-down events with a player attached are handled here; other key-down codes return
     * false without reaching super. Each handled key is consumed and followed by onKeyAction.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        boolean handled = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                player.setPlayWhenReady(!player.getPlayWhenReady());
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.setPlayWhenReady(true);
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.setPlayWhenReady(false);
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                seekToPrevious();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                seekToNext();
                handled = true;
                break;
        }
        if (handled) {
            onKeyAction();
            return true;
        }
        return false;
    }

    private void onInteraction() {

    }

    /**
     * No-op here; run after each media key handled by dispatchKeyEvent, so subclasses can override
     * it.
     */
    public void onKeyAction(){

    }

    /**
     * No-op here; hideRunnable calls it.
     */
    public void onHide() {

    }

    private final class ControlListener implements Player.EventListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {


        /**
         * A new timeline may change the duration, so both the seekable state and the progress
         * display are recomputed.
         */
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            updateSeekable();
            updateProgress();
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        /**
         * Polling stops in the idle and ended states, so this refresh is what starts the update
         * chain again when playback resumes.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            updatePlayPause();
            updateProgress();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            updateSeekable();
            updateProgress();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        /**
         * The button flips playWhenReady; the resulting state-change callback then refreshes the
         * display.
         */
        @Override
        public void onClick(View view) {
            if (player == null) {
                return;
            }
            player.getCurrentTimeline();

            if (playPauseButton == view) {
                if (player != null) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
            }

            onInteraction();
        }

        /**
         * Cancels any pending hide and freezes the periodic updates of the bar and label for the
         * drag.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            removeCallbacks(hideRunnable);
            userSeeking = true;
        }

        /**
         * Only user drags update the label, and they show the time being aimed at rather than the
         * playing position.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                currentTimeView.setText(formatTime(positionFromProgress(progress)));
            }
        }

        /**
         * The flag is cleared before seeking so the refreshes that follow the seek move the bar
         * and label again.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userSeeking = false;
            if (player != null) {
                player.seekTo(positionFromProgress(seekBar.getProgress()));
            }
            onInteraction();
        }

    }

}
