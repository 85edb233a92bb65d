package com.vk.quiz.foreground;

import com.vk.quiz.player.PlaybackState;

/**
 * Told by a Player2 about its playback state, the video's size and errors that need a new start.
 */
public interface PlayerListener
{
  void onStateChanged(PlaybackState playerState);

  void onVideoSizeChanged(int width, int height);

  void onError();
}
