/*
 * Keeps one SimpleExoPlayer at a time: init() builds it lazily and stop() tears it down. The
 * listener, surface, model and media controller live in fields that outlive the player and are
 * applied again to each new one. start() needs a model with an HLS URL and calls init() itself.
 * Player events pass through eventListener, which copies the current position into the model first
 * and then maps the state to a PlaybackState for the listener.
 */
package com.vk.quiz.foreground.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.vk.quiz.exoplayer2.ExoPlaybackException;
import com.vk.quiz.exoplayer2.ExoPlayerFactory;
import com.vk.quiz.exoplayer2.Player;
import com.vk.quiz.exoplayer2.SimpleExoPlayer;
import com.vk.quiz.exoplayer2.source.hls.HlsMediaSource;
import com.vk.quiz.exoplayer2.trackselection.DefaultTrackSelector;
import com.vk.quiz.exoplayer2.upstream.DefaultDataSourceFactory;
import com.vk.quiz.exoplayer2.util.Util;
import com.vk.quiz.foreground.Player2;
import com.vk.quiz.foreground.PlayerListener;
import com.vk.quiz.fragments.see.LiveMediaController;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.player.PlaybackState;

import models.VideoStateModel;

/**
 * Player2 over the app's exoplayer2: plays the model's HLS URL on the given surface and reports
 * STARTED (buffering), PLAYING/PAUSED (ready), ENDED and FAILED and the video size to the listener,
 * and the position into the model. The drawer's low video quality applies when a player is built.
 */
public class ExoPlayerWrapper implements Player2
{
  private final Context context;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private SimpleExoPlayer player;
  private PlayerListener listener;
  private Surface surface;
  private VideoStateModel videoStateModel;
  private LiveMediaController mediaController;

  /**
   * Each callback stores the position before it reports, so a listener reacting to ENDED or FAILED
   * can read the latest position from the model.
   */
  private final Player.EventListener eventListener = new Player.DefaultEventListener()
  {
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
      DebugLog.info(getClass().getName(), "onPlayerStateChanged playWhenReady=" + playWhenReady + " state=" + playbackState);
      updatePosition();
      // STATE_IDLE falls through with no report. FAILED comes from onPlayerError and STOPPED from
      // stop() instead.
      if (playbackState == Player.STATE_BUFFERING)
      {
        report(PlaybackState.STARTED);
      }
      else if (playbackState == Player.STATE_READY)
      {
        // A ready player with playWhenReady false is reported as PAUSED rather than PLAYING.
        report(playWhenReady ? PlaybackState.PLAYING : PlaybackState.PAUSED);
      }
      else if (playbackState == Player.STATE_ENDED)
      {
        report(PlaybackState.ENDED);
      }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
      DebugLog.error(getClass().getName(), "onPlayerError " + error);
      updatePosition();
      report(PlaybackState.FAILED);
    }
  };

  private final SimpleExoPlayer.VideoListener videoListener = new SimpleExoPlayer.VideoListener()
  {
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
      if (listener != null)
      {
        listener.onVideoSizeChanged(width, height);
      }
    }

    @Override
    public void onRenderedFirstFrame()
    {
    }
  };

  public ExoPlayerWrapper(Context context)
  {
    this.context = context;
  }

  @Override
  public void init()
  {
    // A second call keeps the existing player, so listeners are not added twice. The low-quality
    // preference is read only when a new player is built.
    if (player != null)
    {
      return;
    }
    // The drawer's low quality setting keeps the video at standard definition.
    DefaultTrackSelector trackSelector = new DefaultTrackSelector();
    if (PreferenceCache.getInstance().getBoolean("low_video_quality", false))
    {
      trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd().build());
    }
    player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
    player.addListener(eventListener);
    player.addVideoListener(videoListener);
    // The surface and controller may have been set before this player existed, or before a stop,
    // so they are attached again to the new instance.
    if (surface != null)
    {
      player.setVideoSurface(surface);
    }
    if (mediaController != null)
    {
      mediaController.setPlayer(player);
    }
  }

  @Override
  public void setListener(PlayerListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void setSurface(Surface surface)
  {
    this.surface = surface;
    // With no player yet, the surface is only stored, and init() attaches it later.
    if (player != null)
    {
      player.setVideoSurface(surface);
    }
  }

  @Override
  public void setVideoStateModel(VideoStateModel videoStateModel)
  {
    this.videoStateModel = videoStateModel;
  }

  @Override
  public void start()
  {
    // Without a model or an HLS URL, start() does nothing and reports nothing to the listener.
    if (videoStateModel == null || videoStateModel.getUrlHls() == null)
    {
      return;
    }
    init();
    HlsMediaSource source = new HlsMediaSource(Uri.parse(videoStateModel.getUrlHls()),
        new DefaultDataSourceFactory(context, Util.getUserAgent(context, "quiz")),
        mainHandler, null);
    // playWhenReady is set before prepare, so playback begins once enough is buffered. Each call
    // prepares a fresh HlsMediaSource.
    player.setPlayWhenReady(true);
    player.prepare(source);
  }

  @Override
  public void stop(boolean notifyListener)
  {
    if (player != null)
    {
      // The position is saved while the player can still be read, so the model keeps the last
      // position after the player is gone.
      updatePosition();
      if (mediaController != null)
      {
        // The controller is detached before release, so it is not left holding a released player.
        mediaController.releasePlayer();
      }
      player.stop();
      player.release();
      // Clearing the field lets a later init() or start() build a new player. A repeated stop()
      // does nothing and sends no second STOPPED.
      player = null;
      if (notifyListener)
      {
        report(PlaybackState.STOPPED);
      }
    }
  }

  @Override
  public void seekTo(long positionMs)
  {
    // Before init() or after stop(), the seek is dropped, not remembered.
    if (player != null)
    {
      player.seekTo(positionMs);
      updatePosition();
    }
  }

  @Override
  public void setMediaController(LiveMediaController mediaController)
  {
    this.mediaController = mediaController;
    if (player != null && mediaController != null)
    {
      mediaController.setPlayer(player);
    }
  }

  private void updatePosition()
  {
    if (player != null && videoStateModel != null)
    {
      videoStateModel.setCurPos(player.getCurrentPosition());
    }
  }

  /**
   * Reports made before setListener are dropped.
   */
  private void report(PlaybackState state)
  {
    if (listener != null)
    {
      listener.onStateChanged(state);
    }
  }
}
