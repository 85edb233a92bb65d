package com.vk.quiz.foreground;

import android.os.Handler;
import android.os.Looper;

/**
 * Retry after a FAILED state: schedule() reports the error to the listener once the retry delay has
 * passed (at once when immediate), unless cancel() came first because playback recovered or stopped.
 */
public class PlaybackHandler
{
  private static final long RETRY_DELAY_MS = 3000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private Runnable pending;

  public void schedule(final PlayerListener listener, boolean immediate)
  {
    cancel();
    pending = new Runnable()
    {
      @Override
      public void run()
      {
        pending = null;
        listener.onError();
      }
    };
    handler.postDelayed(pending, immediate ? 0 : RETRY_DELAY_MS);
  }

  public void cancel()
  {
    if (pending != null)
    {
      handler.removeCallbacks(pending);
      pending = null;
    }
  }
}
