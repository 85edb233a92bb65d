/*
 * Plays a video full screen from the URL passed in the "url" intent extra, and closes when
 * playback ends or the close icon is tapped. initPlayer builds one SimpleExoPlayer that renders
 * into the texture view. It runs from onCreate and again from onStart, and the player is torn down
 * in onStop and finish. The player's state listener starts the coin spinner while buffering, stops
 * it once ready and then scales the texture view to fit the video. The screen stays on and
 * full-screen window flags are set only while the activity is resumed.
 */
package com.vk.quiz.activities;

import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.vk.quiz.R;
import com.vk.quiz.exoplayer2.ExoPlayerFactory;
import com.vk.quiz.exoplayer2.Player;
import com.vk.quiz.exoplayer2.SimpleExoPlayer;
import com.vk.quiz.exoplayer2.extractor.DefaultExtractorsFactory;
import com.vk.quiz.exoplayer2.source.ExtractorMediaSource;
import com.vk.quiz.exoplayer2.trackselection.DefaultTrackSelector;
import com.vk.quiz.exoplayer2.upstream.DefaultDataSourceFactory;
import com.vk.quiz.exoplayer2.util.Util;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.TintedDrawable;
import com.vk.quiz.widgets.CoinSpinner;

public class TutorialVideoActivity extends AppCompatActivity {

    /**
     * Target surface for the player and the view whose transform adjustVideoAspect rewrites.
     */
    private TextureView textureView;
    /**
     * Non-null only between initPlayer and releasePlayer, and that null check is what keeps
     * initPlayer from building a second player.
     */
    private SimpleExoPlayer player;
    private String videoUrl;
    private ViewGroup container;
    private CoinSpinner coinSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, colours this task's recents entry with the accent colour and
            // leaves the label and icon unset.
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ContextCompat.getColor(this, R.color.colorAccent)));
        }

        setContentView(R.layout.activity_tutorial_video);
        // Keeps the display awake for as long as this window is shown, so the video is not
        // interrupted by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ImageView closeButton = findViewById(R.id.close_icon);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        closeButton.setImageDrawable(new TintedDrawable(R.drawable.ic_close_red_24dp, Color.WHITE));

        textureView = findViewById(R.id.texture);
        container = findViewById(R.id.container);
        coinSpinner = findViewById(R.id.coin_spinner);

        // Without a non-empty URL there is nothing to play, so the activity closes instead of
        // preparing a media source from an empty Uri.
        videoUrl = getIntent().getStringExtra("url");
        if (videoUrl == null || videoUrl.length() <= 0) {
            finish();
        } else {
            initPlayer();
        }
    }

    /**
     * Only stretches vertically, never horizontally. Example: a 1080x1800 container and a 720x1280
     * video give aspect 1.778, which is not below 1800/1080 = 1.667. So h = 1080 * 1.778 = 1920
     * and scaleY = 1920/1800 = 1.067. A landscape 1280x720 video gives aspect 0.5625, so h equals
     * the container height and scaleY stays 1.
     */
    private void adjustVideoAspect(int videoWidth, int videoHeight) {
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();

        // Height per unit of width. A zero video width would make this infinite, so it relies on a
        // real format being available at STATE_READY.
        float aspect = (float) videoHeight / videoWidth;

        int h;
        if (aspect < (float) containerHeight / containerWidth) {
            h = containerHeight;
        } else {
            h = (int) (containerWidth * aspect);
        }
        float scaleY = 1.0f;
        if (h > containerHeight) {
            scaleY = (float) h / containerHeight;
        }

        Matrix matrix = new Matrix();
        // The pivot is at the container's bottom edge, so the bottom stays fixed and the extra
        // height is pushed above the top of the view.
        matrix.setScale(1.0f, scaleY, 1.0f, containerHeight);
        textureView.setTransform(matrix);
    }

    /**
     * Safe to call repeatedly, since it does nothing once player is null. Any exception during
     * teardown is swallowed, so finish and onStop still complete.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
                // Detaches the texture view before release so the player no longer renders into
                // it.
                player.setVideoTextureView(null);
                player.setPlayWhenReady(false);
                player.release();
                // Clearing the field lets a later onStart create a fresh player.
                player = null;
            } catch (Throwable ignore) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full-screen flags apply only while resumed, and onPause clears them before the activity
        // loses focus.
        QuizUtils.setFullscreenFlag(true, getWindow());
    }

    @Override
    public void onPause() {
        QuizUtils.setFullscreenFlag(false, getWindow());
        super.onPause();
    }

    @Override
    public void finish() {
        // Releases before finishing so that closing via the button, a missing URL or the end of
        // the video stops audio immediately.
        releasePlayer();
        super.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping frees the decoder whenever the activity is hidden. The paired onStart rebuilds
        // a new player, which prepares the same URL again from the start.
        releasePlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onCreate has already built the player, this call is a no-op because of the null
        // check in initPlayer.
        initPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initPlayer() {
        if (player == null) {
            // Runs only when no player exists, so repeated lifecycle calls do not leak players.
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
            // Playback begins on its own as soon as enough data is buffered.
            player.setPlayWhenReady(true);
            player.addListener(new Player.DefaultEventListener() {

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    super.onPlayerStateChanged(playWhenReady, playbackState);
                    switch (playbackState) {
                        case Player.STATE_READY:
                            coinSpinner.stop();
                            // Reads the video format only once ready, so the width and height are
                            // known before the texture is rescaled.
                            adjustVideoAspect(player.getVideoFormat().width, player.getVideoFormat().height);
                            break;
                        case Player.STATE_ENDED:
                            // At the end of the video the player is released and the activity
                            // closes. finish releases again, which is harmless because player is
                            // already null.
                            releasePlayer();
                            finish();
                            break;
                        case Player.STATE_BUFFERING:
                            // Shows the spinner whenever playback stalls, including the initial
                            // load. The next STATE_READY hides it.
                            coinSpinner.start();
                            break;
                    }
                }
            });

            // Both callbacks are empty, so sizing is driven only by the STATE_READY branch above.
            player.addVideoListener(new SimpleExoPlayer.VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                }

                @Override
                public void onRenderedFirstFrame() {

                }
            });

            String userAgent = Util.getUserAgent(TutorialVideoActivity.this, "ExoPlayerDemo");
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
            // The Handler is created on the thread running initPlayer, from onCreate or onStart.
            // That is the thread on which media source events would be posted, though no listener
            // is passed here.
            ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(videoUrl), dataSourceFactory, new DefaultExtractorsFactory(), new Handler(), null);
            // The texture view is attached before prepare so the first decoded frames have a
            // surface to render into.
            player.setVideoTextureView(textureView);
            player.prepare(mediaSource);
        }
    }
}
