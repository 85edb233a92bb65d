package com.vk.quiz.foreground;

import android.view.Surface;

import com.vk.quiz.fragments.see.LiveMediaController;

import models.VideoStateModel;

/**
 * A live video player as SeeService drives it: init() builds it, the listener, surface and model
 * are set, start() plays the model's HLS URL on the surface, stop() ends playback.
 */
public interface Player2
{
  void init();

  void setListener(PlayerListener listener);

  void setSurface(Surface surface);

  void setVideoStateModel(VideoStateModel videoStateModel);

  void start();

  /**
   * Stops playback and frees the decoder; init() builds a new one. notifyListener reports STOPPED.
   */
  void stop(boolean notifyListener);

  void seekTo(long positionMs);

  void setMediaController(LiveMediaController mediaController);
}
