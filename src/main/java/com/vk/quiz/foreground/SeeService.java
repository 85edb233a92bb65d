/*
 * Runs video playback inside a bound service. A client gets the instance through LocalBinder,
 * attaches the fragment with setVideoView, and then calls play, which builds a new player wrapper
 * for an HLS url and drives it through the shared listener. Listener callbacks update the
 * fragment's loading state, record the position on FAILED, hand retries to the playback handler,
 * and seek back to that position on the next PLAYING. restart replays the stored model and
 * surface, while stopPlayback, stopAll and onDestroy cancel the animator, subscription and handler
 * and stop every player.
 */
package com.vk.quiz.foreground;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Surface;

import com.vk.quiz.api.EventBus;
import com.vk.quiz.foreground.player.ExoPlayerWrapper;
import com.vk.quiz.fragments.video.VideoViewFragment;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.player.PlaybackState;
import com.vk.quiz.player.StreamFormat;

import java.util.HashSet;
import java.util.Set;

import models.VideoStateModel;
import models.events.VideoError;

/**
 * Удержание различных потоков контента в фоне
 */
public class SeeService extends Service
{
  EventBus eventBus = EventBus.getInstance();
  private LocalBinder binder = new LocalBinder();

  private Player2 mediaPlayer;

  private long startTime;

  public SurfaceTexture surfaceTexture;
  private ValueAnimator animator;
  private io.reactivex.disposables.Disposable disposable;

  private VideoViewFragment videoView;
  private VideoStateModel videoStateModel;
  private Surface surface;

  private boolean audioFocusHeld;
  private AudioManager.OnAudioFocusChangeListener audioFocusListener;
  PlaybackHandler playbackHandler = new PlaybackHandler();
  private boolean resumeOnFocus = true;



  /**
   * This does nothing until play has stored both a model and a surface. It also needs setVideoView
   * to have been called, because it shows the loading indicator after replaying.
   */
  public void restart()
  {
    if (this.videoStateModel == null)
    {
      return;
    }
    if (surface == null) {
      return;
    }
    // Update listeners are removed before the animator is cancelled and the reference is cleared,
    // so this teardown is a no-op if it runs a second time.
    if (animator != null)
    {
      animator.removeAllUpdateListeners();
      animator.cancel();
      animator = null;
    }

    if (disposable != null)
    {
      disposable.dispose();
      disposable = null;
    }

    // The pooled players and the current one are stopped before play replaces mediaPlayer with a
    // new wrapper.
    for (Player2 item : players)
    {
      item.stop(false);
    }
    if (mediaPlayer != null)
    {
      mediaPlayer.stop(false);
    }

    DebugLog.info(getClass().getName(), "vvvioasd restart mVideoStateModel.getCurPos()="+ videoStateModel.getCurPos());
    // The context argument is null here, and play never reads that parameter.
    play(this.videoStateModel, this.surface, this.surfaceTexture, null);
    videoView.showLoading(true, false);
  }

  /**
   * This holds the two initialized wrappers created in onCreate, and they are stopped on every
   * restart and stop.
   */
  private Set<Player2> players = new HashSet();

  @Override
  public void onCreate()
  {
    DebugLog.info(getClass().getName(), "onCreate ");
    super.onCreate();

    // Both wrappers use the application context rather than the service itself.
    for (int i = 0; i<2; i++)
    {
      DebugLog.info(getClass().getName(), "vvuyyaysdss create exo player");
      Player2 p = new ExoPlayerWrapper(this.getApplicationContext());
      p.init();
      players.add (p);
    }

    initAudioFocusListener();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    super.onStartCommand(intent, flags, startId);
    DebugLog.info(getClass().getName(), "onStartCommand ");

    // START_NOT_STICKY means the system will not recreate the service after killing it unless
    // start intents are still pending.
    return START_NOT_STICKY;
  }

  private void initAudioFocusListener() {
    // Only a full gain and the two non-duckable losses change focus. Both losses call
    // updateAudioFocus(true, ...), which abandons focus and sets resumeOnFocus to true. A later
    // full gain passes that stored true back, so focus is requested again only if the last call
    // was updateAudioFocus(false, ...).
    audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
      @Override
      public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
          case AudioManager.AUDIOFOCUS_GAIN:
            DebugLog.info(getClass().getName(), "AUDIOFOCUS_GAIN");
            updateAudioFocus(resumeOnFocus, true);
            break;
          case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            DebugLog.info(getClass().getName(), "AUDIOFOCUS_GAIN_TRANSIENT");
            break;
          case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            DebugLog.info(getClass().getName(), "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
            break;

          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            DebugLog.info(getClass().getName(), "AUDIOFOCUS_LOSS_TRANSIENT");
            updateAudioFocus(true, true);
            break;
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            DebugLog.info(getClass().getName(), "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            break;

          case AudioManager.AUDIOFOCUS_LOSS:
            DebugLog.info(getClass().getName(), "AUDIOFOCUS_LOSS");
            updateAudioFocus(true, true);
            break;
        }
      }
    };
  }

  private void requestAudioFocus()
  {
    if (getApplicationContext() == null) {
      return;
    }
    // Focus is requested only when it is not already held. Results other than granted or failed
    // leave the flag as it was.
    if (!audioFocusHeld)
    {
      // Call managed service for audio focus
      int result = ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(
          audioFocusListener,
          AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN);
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
      {
        // We're granted audio focus
        audioFocusHeld = true;
      }
      else if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
      {
        // Audio focus request failed
        audioFocusHeld = false;
      }

    }
  }
  private void abandonAudioFocus()
  {
    if (getApplicationContext() == null) {
      return;
    }
    // Focus is abandoned only when this service holds it, and the flag is cleared so the next
    // request goes through.
    if (audioFocusHeld)
    {
      ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
      audioFocusHeld = false;
    }
  }

  /**
   * Проиграть видео-контент в плеере
   *
   * @param videoStateModel данные для проигрывания видео
   * @param surface         сформированный surface со свой surfaceTexture
   */
  public void play(VideoStateModel videoStateModel, Surface surface, SurfaceTexture surfaceTexture, Context context)
  {
    DebugLog.info(getClass().getName(), "rqwelc PLAY");

    startTime = System.currentTimeMillis();

    // The model and surface are stored before any check, so restart can replay them even when this
    // call plays nothing.
    this.videoStateModel = videoStateModel;
    this.surface = surface;

    // Only a non-empty HLS url starts playback. In that case videoView must already be set,
    // because showLoading is called on it here.
    if (!TextUtils.isEmpty(this.videoStateModel.getUrlHls())) { // HLS AT MIME_TYPE_EXOPLAYER
      videoView.showLoading(true, false);

      // Each call replaces mediaPlayer with a fresh wrapper; restart stops the previous one before
      // calling play. The listener is attached before init and start.
      mediaPlayer = new ExoPlayerWrapper(this.getApplicationContext());

      DebugLog.info(getClass().getName(), "rqwelc play AT EXO mMediaPlayerExo=" + mediaPlayer.hashCode());

      mediaPlayer.setListener(playbackListener);
      mediaPlayer.init();
      mediaPlayer.setSurface(surface);
      mediaPlayer.setVideoStateModel(videoStateModel);
      mediaPlayer.start();
    }
  }

  /**
   * Остановить удержание всех видео проигрываний.
   */
  public void stopPlayback()
  {
    if (animator != null)
    {
      animator.removeAllUpdateListeners();
      animator.cancel();
      animator = null;
    }

    // This cancels any retry that the FAILED branch of the listener scheduled.
    playbackHandler.cancel();

    if (disposable != null)
    {
      disposable.dispose();
      disposable = null;
    }
    DebugLog.info(getClass().getName(), "vvuyyaysdss STOPPLAYBACK");
    for (Player2 item : players)
    {
      item.stop(false);
    }
    if (mediaPlayer != null)
    {
      mediaPlayer.stop(false);
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    DebugLog.info(getClass().getName(), "onBind");
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    DebugLog.info(getClass().getName(), "onUnbind intent=" + intent);
    return super.onUnbind(intent);
  }

  @Override
  public void onRebind(Intent intent)
  {
    super.onRebind(intent);
    DebugLog.info(getClass().getName(), "onRebind intent=" + intent);
  }

  @Override
  public void onDestroy()
  {
    DebugLog.info(getClass().getName(), "onDestroy");
    // Foreground status and audio focus are dropped first, then every player is stopped before the
    // service is destroyed.
    removeForeground();

    abandonAudioFocus();
    stopAll();
    super.onDestroy();
  }

  /**
   * Удалить из фона сервис
   */
  public void removeForeground()
  {
    stopForeground(true);
  }


  public void setVideoView(VideoViewFragment mVideoView)
  {
    this.videoView = mVideoView;
  }

  /**
   * This runs stopPlayback, then cancels retries and stops the current and pooled players once
   * more.
   */
  public void stopAll()
  {
    stopPlayback();
    playbackHandler.cancel();


    if (mediaPlayer != null)
    {
      mediaPlayer.stop(false);
    }
    for (Player2 item : players)
    {
      item.stop(false);
    }
  }

  private PlayerListener playbackListener = new PlayerListener() {
    @Override
    public void onStateChanged(PlaybackState playerState)
    {
      DebugLog.info(getClass().getName(), "vvuyyaysd updateState");


      if (playerState == PlaybackState.PLAYING)
      {
        DebugLog.info(getClass().getName(), "vvvioasd updateState PlaybackState.PLAYING mVideoView="+videoView);

        playbackHandler.cancel();
        if (videoView != null)
        {
          videoView.showLoading(false, false);
          videoView.onVideoPrepared(StreamFormat.HLS);
        }

        // A fail position of 0 means there is nothing to resume. For example, if a failure happens
        // at position 42000, FAILED stores 42000, and the next PLAYING seeks there and resets the
        // value to 0, so later PLAYING events do not seek again.
        long failPos = videoStateModel != null ? videoStateModel.getFailPos() : 0;
        if (failPos != 0)
        {
          if (mediaPlayer != null)
          {
            mediaPlayer.seekTo(failPos);
          }
          videoStateModel.setFailPos(0);
        }
        DebugLog.info(getClass().getName(), "vvuyyaysd updateState PlaybackState.PLAYING failPos="+failPos);
      }
      else if (playerState == PlaybackState.FAILED)
      {
        DebugLog.info(getClass().getName(), "vvvioasd updateState PlaybackState.FAILED");
        if (videoStateModel != null)
        {
          videoStateModel.setFailPos(videoStateModel.getCurPos());
        }

        // A retry is scheduled only while a view is attached, and the handler receives this
        // listener itself.
        if (videoView != null)
        {
          playbackHandler.schedule(this, false);
          videoView.showLoading(true, false);
        }
      }
      else if (playerState == PlaybackState.STARTED)
      {
        DebugLog.info(getClass().getName(), "vvuyyaysd updateState PlaybackState.STARTED");

      }
      else if (playerState == PlaybackState.ENDED)
      {
        DebugLog.info(getClass().getName(), "myasd updateState PlaybackState.STARTED");
      }
    }

    @Override
    public void onVideoSizeChanged(int iVideoWidth, int iVideoHeight)
    {
      if (videoView == null) return;

      DebugLog.info(getClass().getName(), "bvvavasvavsvsa rtryr setVideoSizes width=" + iVideoWidth + " height=" + iVideoHeight);

      // Sizes with a zero or negative dimension are ignored, so the view keeps its previous size.
      if (iVideoWidth > 0 && iVideoHeight > 0)
      {
        videoView.setVideoSize(iVideoWidth, iVideoHeight);
        videoView.resizeVideo();
      }
    }

    @Override
    public void onError()
    {
      DebugLog.info(getClass().getName(), "vvvioasd setError");
      if (videoStateModel != null) {
        // A VideoError keyed by the stream id is posted on the shared event bus. Nothing is posted
        // when no model has been played.
        eventBus.post(VideoError.Companion.build(videoStateModel.getStreamId()));
      }
    }
  };

  /**
   * When mute is true, focus is abandoned; when it is false, focus is requested. The value is kept
   * in resumeOnFocus, which the full-gain callback passes back in.
   */
  public void updateAudioFocus(boolean mute, boolean suppressLog)
  {
    this.resumeOnFocus = mute;
    if (!mute)
    {
      requestAudioFocus();
    }
    else
    {
      abandonAudioFocus();
    }
    Player2 player = this.mediaPlayer;
  }

  public Player2 getMediaPlayer() {
    return mediaPlayer;
  }

  /**
   * The binder returns the enclosing service, so clients bound in the same process can call its
   * methods directly.
   */
  public class LocalBinder extends Binder
  {
    public SeeService getService()
    {
      return SeeService.this;
    }
  }
}
