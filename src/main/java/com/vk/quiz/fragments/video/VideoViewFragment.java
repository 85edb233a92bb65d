/*
 * Hosts a live stream's video in a TextureView wrapped in a FrameLayout holder that can be moved
 * between DetachableFrameLayout containers, and plays it through a bound SeeService. addOverlay
 * first calls recreateVideoView, which rebuilds the holder in the top container, creates the
 * texture and binds the service when the surface or service is missing; it then moves the holder
 * into the requested container and emits once a posted layout request has run. requestAction
 * builds a VideoStateModel for a stream id and hands it to the service together with the surface;
 * the resulting observable stays open until onVideoPrepared completes it. recalculateHolder,
 * resizeVideo and computeFitSize keep the holder matched to its container and the texture fitted
 * to the stored video size. Lifecycle callbacks stop playback on pause, unbind on destroy and
 * release the surface on detach.
 */
package com.vk.quiz.fragments.video;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.vk.quiz.R;
import com.vk.quiz.player.StreamFormat;
import com.vk.quiz.player.PlaybackState;
import com.vk.quiz.player.VideoScale;
import com.vk.quiz.api.StreamService;
import com.vk.quiz.foreground.SeeService;
import com.vk.quiz.foreground.Player2;
import com.vk.quiz.fragments.see.SeeViewStateController;
import com.vk.quiz.helpers.SizeAnimation;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.widgets.DetachableFrameLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import models.StreamModel;
import models.VideoStateModel;
import models.viewstates.StateController;

import kit.KitFragment;

/**
 * Holds the video surface and controls its size and placement.
 */
public class VideoViewFragment extends KitFragment implements VideoContract.VideoView {

    /**
     * Singleton source of StreamModel data; buildVideoState looks streams up here by id.
     */
    StreamService streamRepository = StreamService.getInstance();
    /**
     * Created in onViewCreated; the layout runnables posted by addOverlay and onVideoEnded go
     * through it, so they depend on that having run.
     */
    Handler mainHandler;

    /**
     * State of the stream last requested through requestAction; null means nothing is playing, and
     * recalculateHolder and resizeTextureView then do nothing. stopVideo clears it.
     */
    private VideoStateModel videoState;

    /**
     * Recreated by each createTextureView call; resizeVideo always fits the most recent one.
     */
    private TextureView textureView;
    /**
     * Wraps the texture's SurfaceTexture once it becomes available and is handed to the service on
     * play; it is set to null when the texture is destroyed, which makes recreateVideoView rebuild
     * the view.
     */
    private Surface surface;
    private SurfaceTexture surfaceTexture;

    /**
     * When non-null, resizeTextureView hands the target size to this animation instead of setting
     * the layout params directly.
     */
    private SizeAnimation resizer;

    /**
     * Kept so that a repeated recalculateHolder call removes the previous listener before
     * registering a new one, leaving at most one listener waiting on the container.
     */
    private ViewTreeObserver.OnGlobalLayoutListener holderSizeListener;

    /**
     * Both are set in onServiceConnected; seeService being non-null is what the rest of the code
     * takes as "service bound".
     */
    private SeeService.LocalBinder serviceBinder;
    private SeeService seeService;

    /**
     * Emitter of the latest requestAction subscription; onVideoPrepared emits one item on it and
     * completes it, and stopVideo drops it.
     */
    ObservableEmitter<Object> preparedEmitter;
    private VideoContract.VideoPresenter presenter;

    /**
     * Result of the current addOverlay call; each call replaces it, and it is set to null after
     * the posted runnable has emitted into it.
     */
    io.reactivex.subjects.PublishSubject<Object> subject;
    private ServiceConnection serviceConnection;

    /**
     * Default container taken from the inflated layout; the holder is created inside it and is
     * returned to it by onVideoEnded.
     */
    private DetachableFrameLayout topContainer;
    /**
     * Parent of the TextureView; it is moved between containers as a whole, so the texture keeps
     * its size and gravity relative to it.
     */
    private FrameLayout videoHolder;

    /**
     * When true, startPendingPlayback starts the stored videoState as soon as both the surface and
     * the service exist.
     */
    private boolean pendingPlay = false;
    private String pendingStreamId = "";
    private boolean stateFlag = false;
    /**
     * Last value passed to showLoading; it is kept so that setStateController can apply it to a
     * controller that arrives later.
     */
    private boolean isLoading;
    /**
     * Disposed and cleared by stopVideo.
     */
    private io.reactivex.disposables.Disposable disposable;
    /**
     * The one layout runnable posted to mainHandler; addOverlay and onVideoEnded each cancel the
     * earlier one before posting, so only the latest one runs.
     */
    Runnable pendingRunnable;

    @Override
    public void setPresenter(VideoContract.VideoPresenter pres) {
        setVideoPresenter(pres);
    }

    public void setVideoPresenter(VideoContract.VideoPresenter pres) {
        presenter = pres;
    }

    private SeeViewStateController stateMachine;

    /**
     * Does nothing until the service is bound.
     */
    @Override
    public void restartPlayback() {
        if (seeService != null) {
            seeService.restart();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DebugLog.info(getClass().getName(), "");
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup view, Bundle bundle) {
        // With a null root, the layout_ attributes on the XML root are not turned into layout
        // params here; the fragment's container assigns its own.
        View layout = layoutInflater.inflate(R.layout.video_view, null, false);
        topContainer = (DetachableFrameLayout) layout.findViewById(R.id.videoViewVideoTop);
        // Replaces any presenter set earlier through setPresenter.
        presenter = new VideoPresenterImpl(this, null);
        return layout;
    }
    /**
     * Registers a listener on the holder's current parent. When the parent's size differs from its
     * size at the time of this call, the listener resizes the holder to match it and, after the
     * holder's own layout pass, fits the texture. Does nothing when no stream state exists, when
     * there is no holder, or when the holder has no parent.
     */
    private void recalculateHolder() {
        if (videoState == null) {
            return;
        }

        if (videoHolder != null) {
            if (videoHolder.getParent() != null) {
                final DetachableFrameLayout detachable = (DetachableFrameLayout) videoHolder.getParent();
                // The size is captured now because global layout listeners fire on every layout
                // pass. For example, a rotation from 1080x607 to 1920x1080 triggers the resize,
                // while a pass at the unchanged size is ignored and the listener stays registered.
                final int oldHeight = detachable.getHeight();
                final int oldWidth = detachable.getWidth();

                // wait until the container has a new size, then resize the holder to match it
                if (holderSizeListener != null) {
                    detachable.getViewTreeObserver().removeGlobalOnLayoutListener(holderSizeListener);
                }
                holderSizeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {

                        if (detachable.getWidth() != oldWidth || detachable.getHeight() != oldHeight) {
                            // The newer removeOnGlobalLayoutListener name exists from API 16 on;
                            // older releases only have the deprecated
                            // removeGlobalOnLayoutListener, which does the same thing.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                detachable.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                detachable.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            // The array is read as x, y, width, height of the container on screen.
                            int[] points = QuizUtils.getViewRectOnScreen(detachable, getActivity());
                            int xD = points[0];
                            int yD = points[1];
                            int wD = points[2];
                            int hD = points[3];

                            // True when the container lies fully left of or above the screen
                            // origin, e.g. x = -500 with a width of 400; the value is only logged.
                            boolean needHide = wD + xD < 0 || hD + yD < 0;

                            DebugLog.info(getClass().getName(), "myasd recalculateHolder 2 detachable.getWidth()="+detachable.getWidth());
                            DebugLog.info(getClass().getName(), "myasd recalculateHolder 2 detachable.getHeight()="+detachable.getHeight());
                            DebugLog.info(getClass().getName(), "myasd recalculateHolder 2 xD="+xD);
                            DebugLog.info(getClass().getName(), "myasd recalculateHolder 2 yD="+yD);
                            DebugLog.info(getClass().getName(), "myasd recalculateHolder 2 needHide="+needHide);

                            ViewGroup.LayoutParams lp = videoHolder.getLayoutParams();

                            // The holder takes the container's exact pixel size, not MATCH_PARENT,
                            // so the holder's next layout has a fixed size for resizeVideo to fit
                            // against.
                            lp.width = detachable.getWidth();
                            lp.height = detachable.getHeight();

                            videoHolder.setLayoutParams(lp);
                            videoHolder.requestLayout();

                            // One-shot listener. After the holder's own layout, the texture is
                            // refitted via resizeVideo().
                            videoHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override public void onGlobalLayout() {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                        videoHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        videoHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }

                                    DebugLog.info(getClass().getName(), "myasd recalculateHolder 2 mVideoHolder.getWidth()="+videoHolder.getWidth());
                                    DebugLog.info(getClass().getName(), "myasd recalculateHolder 2 mVideoHolder.getHeight()="+videoHolder.getHeight());

                                    // onLayoutReady runs first so that an override sees the holder
                                    // already laid out; resizeVideo then fits the texture to the
                                    // holder's new width and height.
                                    onLayoutReady();
                                    resizeVideo();
                                }
                            });
                        }
                    }
                };
                detachable.getViewTreeObserver().addOnGlobalLayoutListener(holderSizeListener);
            }
        }
    }

    /**
     * Empty hook called after the holder is laid out at a new size; because it is public and not
     * final, a subclass can override it.
     */
    public void onLayoutReady() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.info(getClass().getName(), "lili");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DebugLog.info(getClass().getName(), "lili savedInstanceState="+savedInstanceState);

        // The presenter is notified before any holder work, and mainHandler is created before
        // addOverlay, whose completion posts through it.
        presenter.onViewCreated();

        recalculateHolder();
        mainHandler = new Handler(Looper.getMainLooper());


        // Only on a fresh creation is the holder claimed into the top container, full width and
        // 209dp high with no offset; this starts the surface creation and the service binding.
        if (savedInstanceState == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    QuizUtils.dpToPxScaled(209.0F, getActivity())

            );
            // Errors are only printed, and the single emitted item is ignored.
            addOverlay(topContainer, layoutParams, 0, 0, "").subscribeWith(new io.reactivex.observers.DisposableObserver<Object>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(Object o) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.info(getClass().getName(), "rgand ");

        // Called only when the activity handles the configuration change itself; the holder is
        // then refitted to the container's new size.
        recalculateHolder();
    }

    /**
     * Completes the observable of the pending requestAction; the format is only logged. If no
     * request is pending, nothing happens.
     */
    public void onVideoPrepared(StreamFormat videoType) {
        DebugLog.info(getClass().getName(), "rqwelc fff videoPrepared videoType="+videoType);
        if (preparedEmitter != null)
        {
            preparedEmitter.onNext(new Object());
            preparedEmitter.onComplete();
        }
    }

    /**
     * Stores the controller and immediately pushes the current loading flag to it as spectators
     * visibility, then resolves and applies its layout. A null controller only clears the field.
     */
    @Override
    public void setStateController(SeeViewStateController stateController) {
        DebugLog.info(getClass().getName(), "fffuuyad VideoView setProgressErrorStateMashine mNowLoading="+isLoading +" mStateMashine="+this.stateMachine);
        this.stateMachine = stateController;
        if (this.stateMachine != null) {
            this.stateMachine.setSpectatorsState(isLoading ? SeeViewStateController.VisibilityState.SHOW : SeeViewStateController.VisibilityState.HIDE);

            this.stateMachine.resolveLayout();
            this.stateMachine.applyLayout();
        }
    }

    public void showLoading(final boolean loading, boolean noComment) {
        DebugLog.info(getClass().getName(), "fffuuyad VideoView showLoading loading="+loading + " mStateMashine="+ stateMachine);

        // Stored even without a controller, so setStateController can apply it later.
        this.isLoading = loading;

        // Each change re-resolves and re-applies the controller's layout so the visibility takes
        // effect at once.
        if (stateMachine != null) {
            stateMachine.setSpectatorsState(isLoading ? SeeViewStateController.VisibilityState.SHOW : SeeViewStateController.VisibilityState.HIDE);

            stateMachine.resolveLayout();
            stateMachine.applyLayout();
        }
    }

    @Override
    public void seekTo(long ms) {
        // Ignored until the service is bound and has a player.
        if (seeService != null && seeService.getMediaPlayer() != null) {
            Player2 player = seeService.getMediaPlayer();
            player.seekTo(ms);
        }
    }

    @Override
    public void updateAudioFocus(boolean noMute, boolean noPause) {
        if (seeService != null) {
            DebugLog.info(getClass().getName(), "rqwelc VideoView setMuted mute=" + noMute);
            seeService.updateAudioFocus(noMute, noPause);
        }
    }



    /**
     * Emits no items, only completion or an error. It errors when there is no activity. It
     * completes at once when both the surface and the service exist; because a PublishSubject
     * replays its terminal event to late subscribers, addOverlay still sees that completion when
     * it subscribes after the return. Otherwise it rebuilds the holder and starts texture creation
     * and service binding side by side.
     */
    public Observable<Void> recreateVideoView() {
        final io.reactivex.subjects.PublishSubject<Void> result = io.reactivex.subjects.PublishSubject.create();
        if (getActivity() == null) {
            result.onError(new Exception());
        } else {

            // For example, a service that is still bound but whose texture was destroyed, and so
            // has a null surface, leads to a full rebuild.
            if (surface == null || seeService == null) {
                DebugLog.info(getClass().getName(), "miasdfs recreateVideoView NEW");
                DebugLog.info(getClass().getName(), "miasdfs recreateVideoView mSurfaceExo mSurfaceExo==null || mSurfaceVitamio==null");
                if (topContainer != null) {
                    // Clearing the top container also removes the old holder when that is where it
                    // sits.
                    topContainer.removeAllViews();
                }
                if (videoHolder != null) {
                    videoHolder.removeAllViews();
                    if (videoHolder.getParent() != null) {
                        DetachableFrameLayout detachableFrameLayout = (DetachableFrameLayout) videoHolder.getParent();
                        DebugLog.info(getClass().getName(), "miasdfs recreateVideoView remove parent SOMEWHERE parent=" + detachableFrameLayout);
                        detachableFrameLayout.removeView(videoHolder);
                        // The old parent is notified after the holder is removed; the old holder
                        // is then dropped and replaced by a new one.
                        detachableFrameLayout.notifyDetached();
                    }
                }
                videoHolder = new FrameLayout(getActivity());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                videoHolder.setLayoutParams(layoutParams);
                if (topContainer != null) {
                    // The new holder must exist before createTextureView runs, because that method
                    // adds the texture to it.
                    topContainer.addView(videoHolder);
                }

                // completes once both the surface and the service are available
                createTextureView().subscribeWith(new io.reactivex.observers.DisposableObserver<Surface>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Surface aVoid) {
                    }

                    @Override
                    public void onComplete() {
                        DebugLog.info(getClass().getName(), "myasd recreateVideoViewExo onCompleted mSurfaceExo = " + surface + " mSeeService=" + seeService);
                        // Texture creation and binding finish in either order, so each callback
                        // checks both fields, and only the callback that finishes second completes
                        // the result. If the result is completed more than once, the subject
                        // ignores the extra calls.
                        if (surface != null && seeService != null) {
                            result.onComplete();
                        }
                    }
                });

                bindService().subscribeWith(new io.reactivex.observers.DisposableObserver<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }

                    @Override
                    public void onComplete() {
                        DebugLog.info(getClass().getName(), "myasd bindService onCompleted mSurfaceExo = " + surface + " mSeeService=" + seeService);
                        if (surface != null && seeService != null) {
                            result.onComplete();
                        }
                    }
                });
            } else {
                result.onComplete();
            }
        }

        return result;
    }

    /**
     * Completes at once if the service is already bound. Otherwise it creates a connection whose
     * onServiceConnected stores the binder and service, registers this fragment with the service
     * and then completes. BIND_AUTO_CREATE starts the service if it is not yet running.
     */
    public Observable<Void> bindService() {
        final io.reactivex.subjects.PublishSubject<Void> result = io.reactivex.subjects.PublishSubject.create();
        DebugLog.info(getClass().getName(), "myasd ccc bindService");
        if (seeService == null) {
            if (serviceConnection != null) {
                if (getActivity() != null) {
                    DebugLog.info(getClass().getName(), "myasd ccc bindService mServiceConnection!=null");
                    // Any earlier connection is unbound before a new one is made, so the fragment
                    // holds only one connection at a time.
                    getActivity().unbindService(serviceConnection);
                }
            }
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    DebugLog.info(getClass().getName(), "myasd ccc onServiceConnected");
                    serviceBinder = (SeeService.LocalBinder) binder;
                    seeService = serviceBinder.getService();
                    seeService.setVideoView(VideoViewFragment.this);
                    result.onComplete();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            DebugLog.info(getClass().getName(), "myasd ccc bindService");
            Intent serviceIntent = new Intent(getActivity(), SeeService.class);
            DebugLog.info(getClass().getName(), "seeView getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)");
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            DebugLog.info(getClass().getName(), "myasd ccc bindService 2");
        } else {
            result.onComplete();

        }
        return result;
    }


    /**
     * Creates a fresh TextureView in the holder and returns a subject that completes, with no
     * items, once its SurfaceTexture becomes available.
     */
    public Observable<Surface> createTextureView() {
        DebugLog.info(getClass().getName(), "myasd recreateVideoViewExo mSurfaceExo="+surface);
        final io.reactivex.subjects.PublishSubject<Surface> result = io.reactivex.subjects.PublishSubject.create();

        textureView = new TextureView(getActivity());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTextureLocal, int width, int height) {
                surface = new Surface(surfaceTextureLocal);
                surfaceTexture = surfaceTextureLocal;
                // The result completes before pending playback is tried; its observer in
                // recreateVideoView may then complete the addOverlay chain.
                result.onComplete();
                startPendingPlayback();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The field is cleared first, so recreateVideoView knows to rebuild, and playback
                // stops before the old Surface is released, so the player is not left rendering
                // into a released surface.
                Surface oldSurface = VideoViewFragment.this.surface;
                VideoViewFragment.this.surface = null;
                stopPlayback();
                if (oldSurface != null) {
                    oldSurface.release();
                }
                // Returning true lets the TextureView release the SurfaceTexture itself, and
                // nothing renders to it afterwards.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        // Initial size is full width and 209dp high, centred in both directions; resizeTextureView
        // later replaces both sizes. Because of the centre gravity, a texture larger than the
        // holder overflows equally on both sides.
        FrameLayout.LayoutParams textureParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                QuizUtils.dpToPxScaled(209.0F, getActivity())
        );
        textureParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        textureView.setLayoutParams(textureParams);

        videoHolder.addView(textureView);

        return result;
    }

    private void stopPlayback() {
        if (seeService != null) {
            seeService.stopPlayback();
        }
    }

    /**
     * Returns {width, height} for the texture, computed from the container size passed in and the
     * video size stored by setVideoSize. A fit type that matches no case leaves both entries at 0.
     */
    private int[] computeFitSize(VideoScale fitType, int width, int height) {
        int[] result = new int[2];

        switch (fitType) {
            case CROP:


                // CROP fills the container and overflows along one axis. For a 1280x720 video
                // (ratio 0.5625) in a 1080x1080 container (ratio 1), the result is 1920x1080; in a
                // 1080x400 container (ratio 0.37) it is 1080x607.
                float ratioVideo = (float) videoHeight / videoWidth;
                float ratioContainer = (float) height / width;

                int newWidth;
                int newHeight;
                if (ratioVideo < ratioContainer) {
                    newWidth = (int) (height / ratioVideo);
                    newHeight = height;
                } else {
                    newWidth = width;
                    newHeight = (int) (width * ratioVideo);
                }
                width = newWidth;
                height = newHeight;
                result[0] = width;
                result[1] = height;
                break;
            case FIT:
                // FIT derives one side from the other using the video's aspect ratio. A portrait
                // 720x1280 video keeps the height, so in a 1080x1920 container the width becomes
                // 1920/1.778, which is 1080. A landscape or square video keeps the width, so
                // 1280x720 in the same container gets a height of 607.
                if (videoHeight > videoWidth) {
                    width = (int)(height / ((float)videoHeight/videoWidth));
                } else {
                    height = (int)(width * ((float)videoHeight/videoWidth));
                }
                result[0] = width;
                result[1] = height;
                break;
            case FIT_ONE_DIMEN:
                float ratio = (float) width / height;
                float videoRatio = (float) videoWidth / videoHeight;
                boolean fitVertical;

                // When fitVertical is true, the width is kept and the height is derived; otherwise
                // the height is kept. A 1080x1920 container with a 1280x720 video gives true, so
                // 1080x607. A 1920x1080 container with the same video has equal ratios, so it
                // gives false and 1920x1080.
                if (ratio < 1.0) {
                    fitVertical = !(videoHeight > videoWidth && ratio <= videoRatio);
                } else {
                    fitVertical = videoWidth > videoHeight && ratio > videoRatio;
                }
                if (fitVertical) {
                    height = (int)(width * ((float)videoHeight/videoWidth));
                    result[0] = width;
                    result[1] = height;
                } else {
                    width = (int)(height / ((float)videoHeight/videoWidth));
                    result[0] = width;
                    result[1] = height;
                }
                break;
        }

        return result;
    }

    /**
     * These stay 0 until setVideoSize receives positive values, and stopVideo resets them to 0.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    public void setVideoSize(int x, int y) {

        DebugLog.info(getClass().getName(), "bvvavasvavsvsa rtryr setVideoSize videoWidth="+x+" videoHeight="+y);
        // Non-positive sizes are ignored, so the previous valid size stays in effect.
        if (x > 0 && y > 0) {
            videoWidth = x;
            videoHeight = y;
        }
    }

    @Override
    public Player2 getPlayer() {
        // Returns null until the service is bound.
        if (seeService != null) {
            return seeService.getMediaPlayer();
        } else {
            return null;
        }

    }

    /**
     * Copies each non-empty URL (HLS, RTMP and MP4 360) together with its path form from
     * getFixedUrlPath; empty ones stay unset. Both the desired state and the player state start as
     * CREATED.
     */
    private VideoStateModel buildVideoState(String streamId, VideoScale fitType) {
        StreamModel streamModel = streamRepository.getStream(streamId);

        VideoStateModel videoState = new VideoStateModel();
        if (!TextUtils.isEmpty(streamModel.getVideoUrlLiveHLS())) {
            videoState.setUrlHls(streamModel.getVideoUrlLiveHLS());
            videoState.setUrlHlsPath(StreamModel.getFixedUrlPath(streamModel.getVideoUrlLiveHLS()));
        }
        if (!TextUtils.isEmpty(streamModel.getVideoUrlLiveRTMP())) {
            videoState.setUrlRtmp(streamModel.getVideoUrlLiveRTMP());
            videoState.setUrlRtmpPath(StreamModel.getFixedUrlPath(streamModel.getVideoUrlLiveRTMP()));
        }
        if (!TextUtils.isEmpty(streamModel.getVideoUrlLiveMP360())) {
            videoState.setUrlMp4(streamModel.getVideoUrlLiveMP360());
            videoState.setUrlMp4Path(StreamModel.getFixedUrlPath(streamModel.getVideoUrlLiveMP360()));
        }

        videoState.setStreamModel(streamModel);
        videoState.setStreamId(streamId);
        videoState.setDesiredState(PlaybackState.CREATED);
        videoState.setPlayerState(PlaybackState.CREATED);

        videoState.setImageUrl(streamModel.getPhotoMedium());
        videoState.setVideoFitType(fitType);

        return videoState;
    }

    @Override
    public Observable<Object> requestAction(final String streamId, final VideoScale fitType) {
        Observable<Object> observable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) {
                VideoStateModel newModel = buildVideoState(streamId, fitType);
                preparedEmitter = e;

                if (newModel.getUrlHlsPath() != null) {

                    // the same stream is already playing: only the fit type changes
                    boolean oldPlay = videoState != null && videoState.getStreamId().equals(newModel.getStreamId()) && videoState.getUrlHlsPath().equals(newModel.getUrlHlsPath()) && videoState.getDesiredState() == PlaybackState.STARTED && seeService != null;

                    DebugLog.info(getClass().getName(), "rqwelc VideoVidew play old="+oldPlay+" mPreparedListener="+preparedEmitter);

                    // For example, requesting the same stream id with the same HLS path but FIT
                    // instead of CROP keeps playback running and completes immediately; only a
                    // later resizeVideo applies the new fit.
                    if (oldPlay) {
                        videoState.setVideoFitType(newModel.getVideoFitType());

                        e.onNext(new Object());
                        e.onComplete();
                    } else {

                        videoState = newModel;
                        if (videoState.getUrlHls() != null && !videoState.getUrlHls().isEmpty()) {
                            videoState.setDesiredState(PlaybackState.STARTED);
                            // The service's surfaceTexture field is set directly before play is
                            // called with the same texture.
                            seeService.surfaceTexture = surfaceTexture;
                            seeService.play(videoState, surface, surfaceTexture, getActivity());
                        } else {
                            e.onError(new Exception());
                        }
                    }

                } else {
                    e.onError(new Exception());
                }
            }
        });

        return observable;
    }

    @Override
    public FrameLayout getContainer() {
        // Null until the first addOverlay has rebuilt the holder.
        return videoHolder;
    }

    private void startPendingPlayback() {

        // The flag is cleared before play, so a later texture callback does not start the same
        // stream again.
        if (pendingPlay && videoState != null && videoState.getDesiredState() == PlaybackState.STARTED && surface != null && seeService != null) {
            pendingPlay = false;
            seeService.play(videoState, surface, surfaceTexture, getActivity());
        }
    }

    /*
        moves the video holder into the given container and completes after the next layout pass
     */
    @Override
    public synchronized Observable<Object> addOverlay(final DetachableFrameLayout container, final FrameLayout.LayoutParams lp, final float x, final float y, String reason) {
        // Observes recreateVideoView. Errors go to the current subject. On completion it moves the
        // holder into the target container, applies the layout params and offsets, and then posts
        // the layout request that finally emits into whichever subject is current at that moment.
        class ClaimCallback extends io.reactivex.observers.DisposableObserver<Object> {
            @Override public void onNext(Object o) {}

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                subject.onError(e);
            }

            @Override
            public void onComplete() {
                // place the video holder into the new container
                DetachableFrameLayout curParent = (DetachableFrameLayout) videoHolder.getParent();
                if (curParent != null) {
                    DebugLog.info(getClass().getName(), "miasdfs claimVideoView curParent != null");
                    // Detaching and attaching, unlike removeView and addView, do not take the view
                    // out of the window, so the TextureView keeps its surface during the move. The
                    // layout requests posted below are needed because these calls do not request
                    // layout themselves.
                    if (curParent != container) {
                        DebugLog.info(getClass().getName(), "miasdfs claimVideoView curParent != newParent curParent=" + curParent);
                        curParent.detachViewFromParent(videoHolder);
                        curParent.notifyDetached();

                        container.attachViewToParent(videoHolder, 0, lp);
                        container.notifyAttached();

                        videoHolder.setTranslationX(x);
                        videoHolder.setTranslationY(y);

                    } else {
                        // Same container: only the params and offsets change.
                        videoHolder.setLayoutParams(lp);

                        videoHolder.setTranslationX(x);
                        videoHolder.setTranslationY(y);
                        DebugLog.info(getClass().getName(), "miasdfs claimVideoView curParent == newParent");
                    }
                    DebugLog.info(getClass().getName(), "miasdfs claimVideoView parent after detach =" + videoHolder.getParent());
                } else {
                    DebugLog.info(getClass().getName(), "miasdfs claimVideoView curParent == null");
                    container.attachViewToParent(videoHolder, 0, lp);
                    container.notifyAttached();

                    videoHolder.setTranslationX(x);
                    videoHolder.setTranslationY(y);
                }
                // Only logged; the runnable below always requests layout.
                boolean needInvalidate = true;
                DebugLog.info(getClass().getName(), "miasdfs claimVideoView needInvalidate =" + needInvalidate);

                if (pendingRunnable != null) {
                    mainHandler.removeCallbacks(pendingRunnable);
                }

                // Posting defers the layout requests and the emission until the current work on
                // the main thread has finished. Afterwards the runnable emits one item, completes,
                // and clears both the subject and itself.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {

                        container.requestLayout();
                        videoHolder.requestLayout();
                        if (curParent != null) {
                            curParent.requestLayout();
                        }
                        subject.onNext(new Object());
                        subject.onComplete();
                        subject = null;
                        pendingRunnable=null;
                    }
                };
                mainHandler.post(pendingRunnable);
            }
        }

        // A runnable left over from an earlier call is cancelled, and the earlier subject is
        // dropped without being terminated; only the new subject receives this call's result.
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }

        if (subject != null) {
            subject = null;
        }
        // The subject is created before recreateVideoView because that call can complete
        // synchronously, and ClaimCallback reads the field when it completes.
        subject = io.reactivex.subjects.PublishSubject.create();

        recreateVideoView().subscribeWith(new ClaimCallback());

        return subject;
    }

    @Override public String getScreenName() {return "VIDEO_VIEW";}

    // returns the video holder to the top container
    @Override
    public void onVideoEnded() {

        // Does nothing before any holder exists.
        if (videoHolder == null) {
            return;
        }

        // Loading is cleared and the controller dropped, so later showLoading calls only record
        // the flag.
        isLoading = false;
        stateMachine = null;

        final DetachableFrameLayout container = (DetachableFrameLayout) videoHolder.getParent();

        // Acts only when another container holds the holder. Offsets are reset because the top
        // container expects the holder at its origin, and the holder keeps its current layout
        // params.
        if (container != null && container != topContainer) {

            videoHolder.setTranslationX(0);
            videoHolder.setTranslationY(0);

            container.detachViewFromParent(videoHolder);
            container.notifyDetached();

            topContainer.attachViewToParent(videoHolder, 0, videoHolder.getLayoutParams());
            topContainer.notifyAttached();

            topContainer.post(new Runnable() {
                @Override
                public void run() {
                }
            });

            // Cancels whatever addOverlay or an earlier call posted, so a pending claim cannot
            // emit after the holder has moved back.
            if (pendingRunnable != null) {
                mainHandler.removeCallbacks(pendingRunnable);
            }

            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    container.invalidate();
                    container.requestLayout();
                    topContainer.invalidate();
                    topContainer.requestLayout();
                }
            };
            mainHandler.post(pendingRunnable);

            // No controller is set at this point, so this only records the flag.
            showLoading(false, true);
        }

    }

    @Override
    public void stopVideo() {
        DebugLog.info(getClass().getName(), "vvuyyaysdss VideoView STOP VIDEO");

        videoHeight=0;
        videoWidth=0;

        isLoading = false;
        stateMachine = null;

        if (seeService!= null) {
            seeService.stopPlayback();
        }

        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        preparedEmitter= null;
        pendingPlay = false;

        videoState = null;
        showLoading(false, true);

    }

    /**
     * Fits the texture most recently created by createTextureView.
     */
    @Override public void resizeVideo() {

        DebugLog.info(getClass().getName(), "bvvavasvavsvsa textureViewSizeSetExo");
        resizeTextureView(textureView);

    }

    /**
     * Does nothing without a stream state or a texture. With a resizer, it gives the resizer the
     * current and target sizes. Without one, it clears offsets and the view matrix and sets the
     * computed size as layout params, and the centre gravity keeps the texture centred in the
     * holder.
     */
    private void resizeTextureView(final TextureView textureViewLocal) {

        if (videoState == null) {
            return;
        }

        if (textureViewLocal == null) {
            return;
        }

        DebugLog.info(getClass().getName(), "bvvavasvavsvsa textureViewSizeSet mResizer="+resizer);
        final int[] sizes;
        int textureViewWidth;
        int textureViewHeight;
        if (resizer != null) {
            sizes = computeFitSize(videoState.getVideoFitType(), resizer.getHeight(), resizer.getWidth());
            textureViewWidth = sizes[0];
            textureViewHeight = sizes[1];

            int[] sizesFinal = computeFitSize(videoState.getVideoFitType(), videoHolder.getWidth(), videoHolder.getHeight());
            int textureViewWidthFinal = sizesFinal[0];
            int textureViewHeightFinal = sizesFinal[1];

            DebugLog.info(getClass().getName(), "cccrras mResizer textureView.getWidth()="+textureViewLocal.getWidth()+" textureView.getHeight()="+textureViewLocal.getHeight());
            DebugLog.info(getClass().getName(), "cccrras mResizer to textureViewWidth="+textureViewWidth + " textureViewHeight="+textureViewHeight);

            resizer.setSizes(textureViewLocal.getWidth(), textureViewWidth, textureViewLocal.getHeight(), textureViewHeight);
        } else {
            sizes = computeFitSize(videoState.getVideoFitType(), videoHolder.getWidth(), videoHolder.getHeight());
            textureViewWidth = sizes[0];
            textureViewHeight = sizes[1];
            DebugLog.info(getClass().getName(), "bvvavasvavsvsa textureViewSizeSet textureViewWidth="+textureViewWidth + " textureViewHeight="+textureViewHeight);
            textureViewLocal.setTranslationX(0);
            textureViewLocal.setTranslationY(0);
            textureViewLocal.getMatrix().reset();

            ((FrameLayout.LayoutParams)textureViewLocal.getLayoutParams()).width = textureViewWidth;
            ((FrameLayout.LayoutParams)textureViewLocal.getLayoutParams()).height = textureViewHeight;
            // The params object was changed in place, and setting it back is what requests the new
            // layout.
            textureViewLocal.setLayoutParams(textureViewLocal.getLayoutParams());
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.info(getClass().getName(), "myasd onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The presenter is created in createContentView, so it is normally present here.
        if (presenter != null) {
            presenter.onResume();
        }

        DebugLog.info(getClass().getName(), "myasd onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.info(getClass().getName(), "miasdfs VideoView onPause");

        // Playback stops first, then the holder goes back to the top container.
        stopVideo();
        onVideoEnded();

        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (presenter!= null) {
            // The presenter's state controller is written into the bundle before super saves the
            // fragment state.
            StateController.save(outState, presenter.getStateController());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        DebugLog.info(getClass().getName(), "");
        super.onViewStateRestored(bundle);
    }
    @Override
    public void onStop() {
        super.onStop();
        DebugLog.info(getClass().getName(), "myasd onStop ");
    }

    @Override
    public void onDestroyView() {
        DebugLog.info(getClass().getName(), "myasd onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pendingPlay = false;

        DebugLog.info(getClass().getName(), "myasd onDestroy");
        if (presenter != null) {
            presenter.detach();
        }

        // The service stops playback and all its work, and forgets this fragment before the
        // connection is unbound.
        if (seeService != null) {
            seeService.stopPlayback();
            seeService.stopAll();
            seeService.setVideoView(null);
        }

        // The connection is cleared after unbinding, so it is not unbound twice.
        if (serviceConnection != null) {
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    @Override
    public void onDetach() {
        // Releases a surface that the texture callback has not already released, and clears the
        // field so it is not released twice.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        super.onDetach();
    }

    @Override
    public boolean supportsBackPress() {
        // Always false.
        return false;
    }


}
