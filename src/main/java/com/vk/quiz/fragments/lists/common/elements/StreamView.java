/*
 * A list row 229dp high that shows a stream preview image and hands playback to a shared video
 * overlay. A click opens the stream through the presenter and gives it a new holder id and the
 * row's screen rectangle. A go-back event that names that holder id makes the row play the stream
 * itself: it adds its detachable frame as an overlay, then requests crop scaling. A three-value
 * state drives the loader and the preview image, and detaching the overlay mover returns the row
 * to IDLE.
 */
package com.vk.quiz.fragments.lists.common.elements;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.api.EventBus;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.player.VideoScale;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.DetachableFrameLayout;
import com.vk.quiz.widgets.StreamLoader;

import java.util.UUID;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import models.StreamModel;
import models.events.VideoGoBackEvent;

public class StreamView extends DetachableFrameLayout implements StreamContract.StreamViewContract {

    private StreamLoader loader;
    private LinearLayout loaderHolder;
    private DetachableFrameLayout detachable;
    private ImageView locationIcon;
    private LinearLayout liveHolder;
    private CleverImage mainImage;
    private TextView nameView;
    private CleverImage userPhoto;
    private TextView userNameView;
    private TextView userLocationView;
    private TextView durationView;
    private TextView viewsView;
    private String imageUrl;
    private Drawable liveBackground;
    private ImageView durationIcon;
    private ImageView viewsIcon;
    private ImageView liveIcon;
    SceneService sceneService = SceneService.getInstance();
    EventBus eventBus = EventBus.getInstance();
    private StreamContract.StreamPresenter presenter;
    private String holderId;
    private boolean inProgress;

    private StreamView.State state = StreamView.State.IDLE;

    private Disposable playDisposable;
    private Disposable cropDisposable;

    StreamModel streamModel;

    public Object getPresenter() {
        return getStreamPresenter();
    }

    @Override
    public void setPresenter(Object presenter) {
        // Casts to StreamPresenter, so passing an object of any other type throws
        // ClassCastException here.
        this.setPresenter((StreamContract.StreamPresenter) presenter);
    }

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StreamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.stream_view, this, true);
        liveBackground = ContextCompat.getDrawable(getContext(), R.drawable.bg_watchers_live);
        loader = findViewById(R.id.streamViewLoader);
        liveHolder = findViewById(R.id.streamViewLiveHolder);
        loaderHolder = findViewById(R.id.streamViewLoaderHolder);
        detachable = findViewById(R.id.streamViewDetachable);
        locationIcon = findViewById(R.id.streamViewIcLocation);
        mainImage = findViewById(R.id.streamViewImage);
        nameView = findViewById(R.id.streamViewName);
        userPhoto = findViewById(R.id.streamViewUserPhoto);
        userNameView = findViewById(R.id.streamViewUserName);
        userLocationView = findViewById(R.id.streamViewUserLocation);
        durationView = findViewById(R.id.streamViewDuration);
        durationIcon = findViewById(R.id.streamViewDurationIcon);
        viewsView = findViewById(R.id.streamViewViews);
        viewsIcon = findViewById(R.id.streamViewViewsIcon);
        liveIcon = findViewById(R.id.streamViewLiveImg);

        // Width -1 is MATCH_PARENT. The view sets RecyclerView layout params on itself, so it
        // expects to be placed in a RecyclerView.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, QuizUtils.dpToPxScaled(229.0F, getContext()));
        setLayoutParams(params);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.live_grey_dark));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DebugLog.info(getClass().getName(), "Stream clicked");
                // The debounce blocks repeated taps. presenter and streamModel are used here
                // without null checks, so both must be set before the row can be clicked.
                if (!sceneService.isClickBlocked()) {
                    sceneService.startDebounce();
                    final int[] rect = QuizUtils.getViewRectOnScreen(StreamView.this, getContext());
                    // Each click gets a fresh holder id. A later go-back event is matched against
                    // it to tell this row to resume playing.
                    holderId = UUID.randomUUID().toString();
                    presenter.onOpenStream(streamModel.getId(), imageUrl);
                    presenter.onPlaceStream(holderId, rect);
                }
            }
        });

        // detachListener is set by a field initializer, which runs before this constructor body,
        // so it is not null here.
        detachable.setVideoMoverListner(detachListener);

        goBackConsumer = new Consumer<VideoGoBackEvent>() {
            @Override
            public void accept(VideoGoBackEvent result) {
                // Only the row whose holder id equals the event's previous holder reacts. It
                // restarts playback and marks the holder ready.
                if (result.getPrevHolderId() != null
                        && holderId != null
                        && holderId.equals(result.getPrevHolderId())) {
                    playStream();
                    result.setHolderReady(true);
                }
            }
        };
    }

    private DetachableFrameLayout.VideoMoverListener detachListener = new DetachableFrameLayout.VideoMoverListener() {
        @Override
        public void onMoverDetached() {
            DebugLog.info(getClass().getName(), "miasdfs onVideoDetached");
            // Detaching always returns the row to IDLE with animation, which restores the preview
            // image.
            setState(State.IDLE, true);
        }

        @Override
        public void onMoverAttached() {
            // Attaching moves to PLAYING, without animation, only from IDLE and only when not in
            // progress. LOADING and PLAYING are left as they are.
            if (!inProgress) {
                if (state == State.IDLE) {
                    setState(State.PLAYING, false);
                }
            }
        }
    };

    private Consumer<VideoGoBackEvent> goBackConsumer;

    public void setPresenter(StreamContract.StreamPresenter presenter) {
        this.presenter = presenter;
    }

    public StreamContract.StreamPresenter getStreamPresenter() {
        return presenter;
    }


    public void playStream() {

        // The overlay takes the row's current size. Before layout, getWidth and getHeight are 0.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), getHeight());

        // Any earlier play subscription gets dispose() and is dropped, so at most one is held.
        if (playDisposable != null) {
            playDisposable.dispose();
            playDisposable = null;
        }

        // Adds the frame as an overlay at offset 0,0 for this stream. Only when that completes is
        // crop scaling requested, and only when the crop completes does the state become PLAYING
        // and audio focus get taken.
        playDisposable = sceneService.getVideoView().addOverlay(detachable, params, 0f, 0f, streamModel.getId()).subscribeWith(new DisposableObserver<Object>() {
            @Override
            public void onComplete() {
                // Any earlier crop request is disposed before a new one is issued, so at most one
                // is held.
                if (cropDisposable != null) {
                    cropDisposable.dispose();
                    cropDisposable = null;
                }

                cropDisposable = sceneService.getVideoView().requestAction(streamModel.getId(), VideoScale.CROP)
                        .subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onComplete() {
                        DebugLog.info(getClass().getName(), "foiakad onCompleted setState(State.PLAYING,true)");
                        setState(State.PLAYING, true);
                        sceneService.getVideoView().updateAudioFocus(true, false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A crop failure is only printed, and the state stays as it was.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object s) {

                    }
                });

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Object s) {

            }
        });
    }

    private void loadMainImage() {
        DebugLog.info(getClass().getName(), "Stream loadMainImage mImageUrl=" + imageUrl);
        mainImage.setImageURI(imageUrl);
    }

    //--------------------------------------
    // Состояния
    //--------------------------------------
    public enum State {
        IDLE,
        LOADING,
        PLAYING
    }

    public State getState() {
        return state;
    }

    public void setState(State newState, boolean animation) {
        DebugLog.info(getClass().getName(), "ccrrars setState newState=" + newState);
        // A call with the current state does nothing unless that state is IDLE, which is reapplied
        // without animation and reloads the image. For example, IDLE to PLAYING with animation
        // fades the image out over 180 ms, and PLAYING to IDLE sets alpha to 1 at once and reloads
        // the image.
        if (newState == state) {
            if (state == State.IDLE) {
                applyState(state, false); // анимации для IDLE нет
            }
        } else {
            state = newState;
            // The loader is updated before the image so that both reflect the new state.
            loader.setState(state, animation);
            applyState(state, animation);
        }
    }

    private void applyState(State customState, boolean animation) {
        if (customState == State.IDLE) {
            // For IDLE and LOADING the animation flag has no effect: both branches cancel any
            // running fade and set alpha to 1 at once.
            if (mainImage.getAlpha() != 1.0f) {
                if (animation) {
                    mainImage.clearAnimation();
                    mainImage.setAlpha(1.0f);
                } else {
                    mainImage.clearAnimation();
                    mainImage.setAlpha(1.0f);
                }
            }
            // Each time IDLE is applied, including repeated IDLE calls, the preview image is set
            // again from imageUrl.
            loadMainImage();
        } else if (customState == State.LOADING) {
            if (mainImage.getAlpha() != 1.0f) {
                if (animation) {
                    mainImage.clearAnimation();
                    mainImage.setAlpha(1.0f);
                } else {
                    mainImage.clearAnimation();
                    mainImage.setAlpha(1.0f);
                }
            }
        } else if (customState == State.PLAYING) {
            if (mainImage.getAlpha() != 0.0f) {
                // PLAYING is the only state that animates. It fades to alpha 0 over 180 ms when
                // animated and hides the image at once otherwise.
                if (animation) {
                    mainImage.clearAnimation();
                    mainImage.animate().alpha(0.0f).setDuration(180).start();
                } else {
                    mainImage.clearAnimation();
                    mainImage.setAlpha(0.0f);
                }
            }
        }
    }

    public void setPresenter(String presenter) {
        //Do nothing
    }
}
