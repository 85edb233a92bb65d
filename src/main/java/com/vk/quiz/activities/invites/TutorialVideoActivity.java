/*
 * Plays one video from the "url" intent extra in a TextureView and closes itself when playback
 * ends. onCreate finishes at once when the extra is missing or empty; otherwise initPlayer builds
 * the player, adds a state listener and prepares the media, and onStart runs the same method
 * again. The player field is shared state: releasePlayer clears it in onStop so the next onStart
 * builds a fresh one, and the null check in initPlayer stops the onCreate and onStart calls from
 * making two players. While buffering the CoinSpinner is shown; once ready it is hidden and the
 * texture is rescaled to the video.
 */
package com.vk.quiz.activities.invites;

import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.vk.quiz.R;
import com.vk.quiz.exoplayer2.ExoPlayer;
import com.vk.quiz.exoplayer2.ExoPlayerFactory;
import com.vk.quiz.exoplayer2.Player;
import com.vk.quiz.exoplayer2.SimpleExoPlayer;
import com.vk.quiz.exoplayer2.extractor.DefaultExtractorsFactory;
import com.vk.quiz.exoplayer2.source.ExtractorMediaSource;
import com.vk.quiz.exoplayer2.trackselection.DefaultTrackSelector;
import com.vk.quiz.exoplayer2.upstream.DefaultDataSourceFactory;
import com.vk.quiz.exoplayer2.util.Util;
import com.vk.quiz.fragments.questions.views.CoinSpinner;

public class TutorialVideoActivity extends AppCompatActivity {
    private SimpleExoPlayer player;
    private TextureView textureView;
    private ViewGroup container;
    private String videoUrl;
    private CoinSpinner coinSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_tutorial_video);

        // Keeps the display from timing out for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textureView = (TextureView) findViewById(R.id.texture);
        container = (ViewGroup) findViewById(R.id.container);
        coinSpinner = (CoinSpinner) findViewById(R.id.coin_spinner);

        videoUrl = getIntent().getStringExtra("url");
        if (videoUrl == null || videoUrl.length() <= 0) {
            finish();
        } else {
            initPlayer();
        }
    }

    // Stretches the texture vertically so the video fills the container height
    private void updateVideoTransform(int videoWidth, int videoHeight) {
        int preferredWidth = container.getWidth();
        int preferredHeight = container.getHeight();

        // Ratios are height over width. Example: a 720x1280 video in a 1080x1600 container
        // compares 1.78 with 1.48, so the else branch sets preferredHeight to 1080 × 1.78 = 1920.
        if (((float) videoHeight / videoWidth) < ((float) preferredHeight / preferredWidth)) {
            preferredWidth = (int) (preferredHeight / ((float) videoHeight / videoWidth));
        } else {
            preferredHeight = (int) (preferredWidth * ((float) videoHeight / videoWidth));
        }

        float scale = 1;
        // Scale rises above 1 only when the computed height exceeds the container: in the example
        // 1920 / 1600 gives 1.2, while a wide video that takes the first branch keeps scale 1.
        if (preferredHeight > container.getHeight()) {
            scale = (float) preferredHeight / container.getHeight();
        }

        Matrix matrix = new Matrix();
        // Only the y axis is scaled, about a pivot on the container's bottom edge, so that edge
        // stays put and the extra height spreads upward past the top.
        matrix.setScale(1.0f, scale, 1.0f, container.getHeight());

        textureView.setTransform(matrix);
    }

    private void releasePlayer() {
        if (player != null) {

            try {
                player.stop();
                player.setVideoTextureView(null);
                player.setPlayWhenReady(false);
                player.release();
                // Clearing the field lets the next initPlayer call, from onStart, build a new
                // player instead of reusing the released one.
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
        initPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void initPlayer() {
        if (player == null) {


            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());

            // Playback starts by itself once the source is ready; no separate play call follows.
            player.setPlayWhenReady(true);

            player.addListener(new Player.DefaultEventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    super.onPlayerStateChanged(playWhenReady, playbackState);

                    // States not listed here, such as idle, leave the spinner and the transform as
                    // they are.
                    switch (playbackState) {
                        case ExoPlayer.STATE_READY:
                            coinSpinner.stopSpinning();
                            updateVideoTransform(player.getVideoFormat().width, player.getVideoFormat().height);
                            break;
                        case ExoPlayer.STATE_BUFFERING:
                            coinSpinner.startSpinning();
                            break;

                        case ExoPlayer.STATE_ENDED:
                            // The player is released right here instead of waiting for onStop.
                            releasePlayer();
                            finish();
                            break;
                    }
                }
            });

            player.addVideoListener(new SimpleExoPlayer.VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                }

                @Override
                public void onRenderedFirstFrame() {

                }
            });

            // Produces DataSource instances through which media data is loaded.
            String userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(TutorialVideoActivity.this, userAgent);

            ExtractorMediaSource videoSource = new ExtractorMediaSource(
                    Uri.parse(videoUrl),
                    dataSourceFactory,
                    new DefaultExtractorsFactory(),
                    new Handler(), null);

            // The texture view is attached before prepare, so the player already has its output
            // surface when media starts loading.
            player.setVideoTextureView(textureView);
            player.prepare(videoSource);
        }
    }

}
