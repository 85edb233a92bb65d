/*
 * Presenter for one stream's watch screen. It turns the stream model's status into a phase and
 * drives the view, its overlay controller, the video player and two long-running feeds: heartbeat
 * spectator updates and stream events. The constructor, onResume and the retry button all run
 * onRefresh followed by onDestroy. onRefresh loads the model through loadStream. onDestroy starts
 * the heartbeat and claims the video view. Then reinitStatus, handleStatusPhaseOne,
 * handleStatusPhaseTwo and handleVideo run in that order, from loadStream, from each heartbeat
 * tick and from video errors. The shared flags modelLoaded, startPending and videoClaimed decide
 * how far that chain gets each time.
 */
package com.vk.quiz.fragments.see;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.vk.quiz.R;
import com.vk.quiz.api.EventBus;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.api.StreamService;
import com.vk.quiz.fragments.questions.QuestionContract;
import com.vk.quiz.fragments.see.pages.chat.ChatContract;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.error.ErrorContract;

import io.reactivex.Observable;

import java.util.List;

import models.QuizGameInfoModel;
import models.SpectatorsModel;
import models.StreamModel;
import models.TranslationEventModel;
import models.events.VideoError;
import models.viewstates.StateController;

public class SeePresenter implements SeeContract.SeeContractPresenter {
    /**
     * Event bus; the constructor's VideoError subscription comes from it.
     */
    EventBus settings = EventBus.getInstance();
    SceneService mainNavigator = SceneService.getInstance();
    io.reactivex.disposables.Disposable playSubscription;
    public static String presenterTag = "SEE_PRESENTER";
    StreamService streamRepository = StreamService.getInstance();
    GiftManager gameInfoProvider = GiftManager.QuizGameInfoFactory.getInstance();
    private StateController stateController;
    private StreamModel streamModel;
    /**
     * Controls which overlays are shown (friends, spectators, network error, server error). It
     * stays null when the constructor returns early because no stream was found, and loadStream
     * then navigates to the main screen.
     */
    private SeeViewStateController errorStateMachine;
    /**
     * Set by loadStream and cleared by resetPlayback or by an error in reinitStatus. Phase two,
     * the heartbeat re-evaluation and the release branch of handleVideo run only while it is true.
     */
    private boolean modelLoaded;
    /**
     * Current phase. reinitStatus derives it from the stream model, or error paths force it to
     * RECOVERABLE_ERROR.
     */
    private PresenterState videoState = PresenterState.NOT_INITED;
    /**
     * Records that onDestroy ran before the model was loaded, so loadStream finishes phase two and
     * video handling itself.
     */
    private boolean startPending;
    /**
     * Last phase that handleStatusPhaseOne acted on, so each view change happens once per phase
     * change rather than on every heartbeat.
     */
    private PresenterState preStartState = PresenterState.NOT_INITED;
    /**
     * Last phase recorded by handleStatusPhaseTwo.
     */
    private PresenterState startState = PresenterState.NOT_INITED;
    private Context context;
    private boolean needAnimate;
    private boolean active;
    /**
     * True only after claimVideoView completes; pause, resetPlayback and error handling clear it.
     */
    private boolean videoClaimed;
    private io.reactivex.disposables.Disposable videoSubscription;
    /**
     * Holds only the first spectators model received; later ticks do not replace it.
     */
    private SpectatorsModel lastSpectators;
    private SeeContract.SeeViewContract view;
    private boolean paused;
    private String streamId;
    private io.reactivex.disposables.Disposable heartBeatSubscription;
    private io.reactivex.disposables.Disposable streamEventsSubscription;
    private io.reactivex.disposables.Disposable eventsPipeSubscription;
    private io.reactivex.disposables.Disposable pendingSubscription;
    private Handler mainHandler;
    private io.reactivex.disposables.Disposable stopSubscription;
    private List<String> mainModelStrings;
    private boolean hasPrimaryVideoUrl;

    /**
     * Handles local broadcasts by their "action" extra. The long-poll reinit action restarts the
     * stream events feed, and the navigation action returns to the quiz main screen.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action != null) {
                if (action.equals("com.vk.quiz.action.longpoll.reinit")) {
                    // The restart happens only if a feed is running, so a paused presenter, whose
                    // field was nulled by stopStreamEvents, stays stopped.
                    if (streamEventsSubscription != null) {
                        stopStreamEvents();
                        startStreamEvents();
                    }
                } else if (action.equals("com.vk.quiz.action.navigation.main")) {
                    if (mainNavigator != null)
                    {
                        QuizUtils.noop("Show quiz main on receive seePresenter");
                        mainNavigator.showQuizMain(false);
                    }
                }
            }
        }
    };

    public SeePresenter(SeeContract.SeeViewContract view, Context ctx, String id) {
        DebugLog.info(getClass().getName(), "iooasaf SeePresenter");
        this.view = view;
        this.context = ctx;
        this.mainHandler = new Handler(ctx.getMainLooper());
        // Shared state holder: the id is stored as the main model string, and the persisted active
        // flag read back below decides whether the constructor starts the screen at once.
        this.stateController = StateController.get(null);
        this.stateController.setMainModelSrt(id);
        this.mainModelStrings = this.stateController.getMainModelsStr();
        this.hasPrimaryVideoUrl = this.stateController.isMainModelBool();
        this.active = this.stateController.isMainModelBool2();

        this.streamId = id;
        DebugLog.info(getClass().getName(), "nioaoa SeePresenter mStreamId=" + streamId);
        this.streamModel = this.streamRepository.getStream(this.streamId);
        // Without a stream the presenter leaves the screen and returns before building the overlay
        // controller and the error subscription.
        if (this.streamModel == null) {
            QuizUtils.noop("SeePresenter construct mStreamModel=null");
            this.view.exitToMain();
            return;
        }
        errorStateMachine = new SeeViewStateController();
        // Retry clears every phase tracker and flag first, then runs the same start sequence as
        // onResume, so all phases are re-entered from NOT_INITED.
        errorStateMachine.setError(this.context.getString(R.string.error_view_text), this.context.getString(R.string.error_view_refresh), new ErrorContract.RetryListener() {
            @Override
            public void onRetry() {
                QuizUtils.noop("SeePresenter mProgressErrorStateMashine. Start");
                resetPlayback();
                onRefresh();
                onDestroy();
            }
        });
        errorStateMachine.setView(this.view);

        // Reacts only to errors for this stream after the video was claimed. Forcing
        // RECOVERABLE_ERROR makes reinitStatus clear modelLoaded, startPending and videoClaimed,
        // phase one show the network error, phase two skip because modelLoaded is false, and
        // handleVideo stop at its not-claimed branch.
        eventsPipeSubscription = settings.subscribe(VideoError.class, new io.reactivex.functions.Consumer<VideoError>() {
            @Override
            public void accept(VideoError event) {
                DebugLog.info(getClass().getName(), "vcacscas getEventsPipe mStreamModel=" + streamModel);
                if (event.getStreamId().equals(streamId) && videoClaimed) {
                    view.stopVideo();
                    DebugLog.info(getClass().getName(), "vcacscas getEventsPipe DO ERROR");
                    videoState = PresenterState.RECOVERABLE_ERROR;
                    reinitStatus();
                    handleStatusPhaseOne();
                    handleStatusPhaseTwo();
                    handleVideo();
                }
            }
        });

        DebugLog.info(getClass().getName(), "vvoooa seePresenter mActive=" + active);

        // active is true when an earlier onDestroy persisted it and no onPause has cleared it
        // since.
        if (active) {
            QuizUtils.noop("SeePresenter is active. Start");
            onRefresh();
            onDestroy();
        }
    }

    @Override
    public void onRefresh() {
        DebugLog.info(getClass().getName(), "vvoooa preStart mStreamId=" + streamId + " mNeedAnimate=" + needAnimate);
        // The argument is 0 while the chat was last reported expanded, 300 otherwise.
        loadStream(needAnimate ? 0L : 300L);
    }

    @Override
    public void onChatModeChanged(boolean isChatExpanded) {
        // Only affects the argument onRefresh passes to loadStream.
        needAnimate = isChatExpanded;
    }

    @Override
    public void bindListener(final SeeView streamsView) {
        view = streamsView;
    }

    /**
     * Persists the flag so a newly built presenter for the screen can see whether it was running.
     */
    private void saveActive(final boolean isActive) {
        active = isActive;
        stateController.setMainModelBool2(active);
    }

    /**
     * Starts the screen. When the model is not loaded yet, phase two is deferred to loadStream
     * through startPending; otherwise it runs now. The heartbeat call does nothing if one is
     * already running, and claimVideo replaces any earlier pending claim.
     */
    @Override
    public void onDestroy() {
        DebugLog.info(getClass().getName(), "vvoooa start mStreamId=" + streamId + " mHavePrimaryVideoUrl=" + hasPrimaryVideoUrl + " mStreamModel=" + streamModel);
        if (!modelLoaded) {
            startPending = true;
        } else {
            handleStatusPhaseTwo();
        }
        saveActive(true);
        startHeartBeat();
        claimVideo();
    }

    /**
     * Returns the phase trackers to NOT_INITED and clears the loaded, pending and claimed flags,
     * so the next evaluation treats the stream as new. Subscriptions are not disposed here. Any
     * exception is printed and the steps after the throwing one are skipped.
     */
    private void resetPlayback() {
        try {
            view.hideErrorView();
            videoState = PresenterState.NOT_INITED;
            preStartState = PresenterState.NOT_INITED;
            startState = PresenterState.NOT_INITED;
            modelLoaded = false;
            errorStateMachine.setNetworkState(SeeViewStateController.VisibilityState.HIDE);
            errorStateMachine.setServerState(SeeViewStateController.VisibilityState.HIDE);
            startPending = false;
            videoClaimed = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An error phase is kept as it is, and only the flags are cleared, which stops phase two and
     * playback until the model is loaded and the video claimed again.
     */
    private void reinitStatus() {
        DebugLog.info(getClass().getName(), "vvoooa reinitStatus mState=" + videoState);
        DebugLog.info(getClass().getName(), "vvoooa reinitStatus mStreamModel.isLive()=" + streamModel.isLive());
        DebugLog.info(getClass().getName(), "vvoooa reinitStatus mStreamModel.getStatus()=" + streamModel.getStatus());
        if (videoState == PresenterState.RECOVERABLE_ERROR || videoState == PresenterState.NON_RECOVERABLE_ERROR) {
            modelLoaded = false;
            startPending = false;
            videoClaimed = false;
            needAnimate = false;
        } else {
            // Moving from one known phase to another resets playback first, while entering from
            // NOT_INITED does not. For example, LIVE followed by a finished status resets and then
            // becomes FINISHED. A status matching none of the checks leaves videoState unchanged.
            if (streamModel.isLiveRunnig()) {
                if (videoState != PresenterState.LIVE && videoState != PresenterState.NOT_INITED) {
                    resetPlayback();
                }
                videoState = PresenterState.LIVE;
            } else if (streamModel.isLiveUpcoming()) {
                if (videoState != PresenterState.UPCOMING && videoState != PresenterState.NOT_INITED) {
                    resetPlayback();
                }
                videoState = PresenterState.UPCOMING;
            } else if (streamModel.isLiveRecord()) {
                // A record resets on every call, even when the phase is already PLAY, which also
                // clears modelLoaded.
                resetPlayback();
                videoState = PresenterState.PLAY;
            } else if (streamModel.isLiveFinished()) {
                if (videoState != PresenterState.FINISHED && videoState != PresenterState.NOT_INITED) {
                    resetPlayback();
                }
                videoState = PresenterState.FINISHED;
            }
        }
        DebugLog.info(getClass().getName(), "vvoooa reinitStatus end mState=" + videoState);
    }

    /**
     * Acts once per change of videoState. LIVE and PLAY show questions, FINISHED shows friends,
     * UPCOMING is only recorded, and RECOVERABLE_ERROR hides friends and spectators and shows the
     * network error. NOT_INITED and NON_RECOVERABLE_ERROR change nothing.
     */
    private void handleStatusPhaseOne() {
        DebugLog.info(getClass().getName(), "vvoooa handleStatusPhaseOne mState = " + videoState + " mPreStartState=" + preStartState + " mNeedAnimate=" + needAnimate);
        if (this.streamModel != null) {
            if (videoState == PresenterState.LIVE && preStartState != PresenterState.LIVE) {
                preStartState = PresenterState.LIVE;
                view.showQuestions();
            } else if (videoState == PresenterState.PLAY && preStartState != PresenterState.PLAY) {
                view.showQuestions();
                preStartState = PresenterState.PLAY;
            } else if (videoState == PresenterState.FINISHED && preStartState != PresenterState.FINISHED) {
                preStartState = PresenterState.FINISHED;
                view.showFriends();
            } else if (videoState == PresenterState.UPCOMING && preStartState != PresenterState.UPCOMING) {
                preStartState = PresenterState.UPCOMING;
            } else if (videoState == PresenterState.RECOVERABLE_ERROR && preStartState != PresenterState.RECOVERABLE_ERROR) {
                preStartState = PresenterState.RECOVERABLE_ERROR;
                errorStateMachine.setFriendsState(SeeViewStateController.VisibilityState.HIDE);
                errorStateMachine.setSpectatorsState(SeeViewStateController.VisibilityState.HIDE);
                errorStateMachine.setNetworkState(SeeViewStateController.VisibilityState.SHOW);
                errorStateMachine.resolveLayout();
                errorStateMachine.applyLayout();
            }
        }

        // Both feeds are started here on every call; each start does nothing while its
        // subscription field is set.
        startHeartBeat();
        startStreamEvents();
    }

    /**
     * Only records the phase, and only once the model is loaded.
     */
    private void handleStatusPhaseTwo() {
        DebugLog.info(getClass().getName(), "vvoooa handleStatusPhaseTwo mState = " + videoState + " mStartState=" + startState);
        if (modelLoaded && streamModel != null) {
            if (videoState == PresenterState.LIVE && startState != PresenterState.LIVE) {
                startState = PresenterState.LIVE;
            } else if (videoState == PresenterState.PLAY && startState != PresenterState.PLAY) {
                startState = PresenterState.PLAY;
            } else if (videoState == PresenterState.FINISHED && startState != PresenterState.FINISHED) {
                startState = PresenterState.FINISHED;
            } else if (videoState == PresenterState.UPCOMING && startState != PresenterState.UPCOMING) {
                startState = PresenterState.UPCOMING;
            } else if (videoState == PresenterState.RECOVERABLE_ERROR && startState != PresenterState.RECOVERABLE_ERROR) {
                startState = PresenterState.RECOVERABLE_ERROR;
            }
        }
    }

    /**
     * Chooses between waiting, releasing and playing. Until the claim completes it does nothing,
     * because claimVideo calls this again on completion.
     */
    private void handleVideo() {
        DebugLog.info(getClass().getName(), "rqwelc HANDLE VIDEO mStreamId=" + streamId);
        if (streamModel == null) return;

        DebugLog.info(getClass().getName(), "rqwelc handleVideo mVideoClaimed=" + videoClaimed + " mStreamId=" + streamId);
        DebugLog.info(getClass().getName(), "rqwelc handleVideo mStreamModel.getStatus()=" + streamModel.getStatus());
        DebugLog.info(getClass().getName(), "rqwelc handleVideo mState=" + videoState);
        DebugLog.info(getClass().getName(), "rqwelc handleVideo mStreamModel.isLiveRunnig()=" + streamModel.isLiveRunnig() + " mStreamId=" + streamId);
        DebugLog.info(getClass().getName(), "rqwelc handleVideo mStreamModel.isLiveRecord()=" + streamModel.isLiveRecord() + " mStreamId=" + streamId);
        DebugLog.info(getClass().getName(), "rqwelc handleVideo !TextUtils.isEmpty(mStreamModel.getVideoUrlLiveHLS()=" + !TextUtils.isEmpty(streamModel.getVideoUrlLiveHLS()) + " mStreamId=" + streamId);
        DebugLog.info(getClass().getName(), "rqwelc handleVideo mModelLoaded=" + modelLoaded + " mStreamId=" + streamId);


        if (!videoClaimed) {
            DebugLog.info(getClass().getName(), "rqwelc handleVideo NOT CLAIMED YET");

            DebugLog.info(getClass().getName(), "rqwelc                     ");
        } else if (!streamModel.isLiveRunnig() && !streamModel.isLiveRecord() || TextUtils.isEmpty(streamModel.getVideoUrlLiveHLS()) || videoState == PresenterState.RECOVERABLE_ERROR || videoState == PresenterState.NON_RECOVERABLE_ERROR || videoState == PresenterState.FINISHED || videoState == PresenterState.UPCOMING) {

            // resetPlayback clears modelLoaded before the re-evaluation, so the nested calls
            // cannot take this branch again, and phase one ends up showing the network error.
            if (modelLoaded) {
                DebugLog.info(getClass().getName(), "rqwelc handleVideo DO RELEASE");
                DebugLog.info(getClass().getName(), "rqwelc                     ");

                resetPlayback();
                videoState = PresenterState.RECOVERABLE_ERROR;
                reinitStatus();
                handleStatusPhaseOne();
                handleStatusPhaseTwo();
            }
        } else {
            DebugLog.info(getClass().getName(), "rqwelc fffuuyad handleVideo DO PLAY");

            // Dropping the previous play subscription keeps only one playback stream observed at a
            // time.
            if (playSubscription != null) {
                playSubscription.dispose();
                playSubscription = null;
            }

            // The view gets the overlay controller before playback and again on every item from
            // the play stream.
            view.setStateController(errorStateMachine);
            playSubscription = view.startVideoPlay().subscribeWith(new io.reactivex.observers.DisposableObserver<Object>() {
                boolean received = false;

                @Override
                public void onError(Throwable e) {
                    playSubscription = null;
                }

                @Override
                public void onComplete() {
                    playSubscription = null;
                }

                @Override
                public void onNext(Object o) {
                    DebugLog.info(getClass().getName(), "rqwelc fffuuyad handleVideo DO PLAY onNext ");
                    DebugLog.info(getClass().getName(), "rqwelc                     ");
                    view.setStateController(errorStateMachine);
                    received = true;
                }
            });
        }
    }

    private void claimVideo() {
        // The video counts as claimed only when claimVideoView completes. An error, or a null
        // observable, leaves it unclaimed, so handleVideo keeps waiting.
        if (videoSubscription != null) {
            // A newer claim replaces a pending one, so only the latest completion can set
            // videoClaimed.
            videoSubscription.dispose();
            videoSubscription = null;
        }

        if (view == null) {
            QuizUtils.noop("claimVideo: view=null");
            return;
        }

        Observable<Object> videoClaimerObservable = view.claimVideoView();
        if (videoClaimerObservable != null) {
            videoSubscription = videoClaimerObservable.subscribeWith(new io.reactivex.observers.DisposableObserver<Object>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    DebugLog.info(getClass().getName(), "bbibccc onError e=" + e);

                    videoSubscription = null;
                }

                @Override
                public void onComplete() {
                    DebugLog.info(getClass().getName(), "bbibccc getVideoView onComplete");
                    videoSubscription = null;
                    videoClaimed = true;
                    handleVideo();
                }

                @Override
                public void onNext(Object o) {

                }
            });
        }
    }

    /**
     * Tears everything down. The view is set to null before subscriptions
     * are cleared, and the heartbeat and events callbacks check for a null view before touching
     * it.
     */
    @Override
    public void release() {
        // Unregisters the receiver added by registerActionReceiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(actionReceiver);
        if (view != null) {
            view.setStateController(null);
        }

        if (errorStateMachine != null) {
            errorStateMachine.setView(null);
        }

        view = null;

        if (playSubscription != null) {
            playSubscription.dispose();
            playSubscription = null;
        }
        if (videoSubscription != null) {
            videoSubscription.dispose();
            videoSubscription = null;
        }
        if (eventsPipeSubscription != null) {
            eventsPipeSubscription.dispose();
            eventsPipeSubscription = null;
        }
        // stopHeartBeat also tells the repository to stop, but only if a heartbeat subscription
        // existed.
        stopHeartBeat();
        stopStreamEvents();
        if (pendingSubscription != null) {
            pendingSubscription.dispose();
            pendingSubscription = null;
        }

        if (stopSubscription != null) {
            stopSubscription.dispose();
            stopSubscription = null;
        }
    }

    @Override
    public void registerActionReceiver() {
        // Pairs with the unregister at the start of release.
        LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, new IntentFilter("com.vk.quiz.action"));
    }

    /**
     * Disposes the playback and claim subscriptions without touching any flag; callers such as
     * onPause clear videoClaimed themselves.
     */
    public void releasePlayback() {
        if (playSubscription != null) {
            playSubscription.dispose();
            playSubscription = null;
        }
        if (videoSubscription != null) {
            videoSubscription.dispose();
            videoSubscription = null;
        }
    }

    /**
     * Stops both feeds and persists inactive, so a presenter built later will not start by itself.
     * The claim is dropped, so the next start must claim the video again before playback. The view
     * loses its overlay controller.
     */
    @Override
    public void onPause() {
        stopStreamEvents();
        stopHeartBeat();
        saveActive(false);
        videoClaimed = false;
        paused = false;
        releasePlayback();
        view.setStateController(null);

    }

    /**
     * Same start sequence as the constructor uses when the persisted flag is active.
     */
    @Override
    public void onResume() {
        QuizUtils.noop("SeePresenter resume. Start.");
        onRefresh();
        onDestroy();
    }

    @Override
    public StateController getStateController() {
        return stateController;
    }

    /**
     * The repository is told to stop only when a local subscription existed, so repeated calls do
     * nothing after the first.
     */
    public void stopHeartBeat() {
        if (heartBeatSubscription != null) {
            heartBeatSubscription.dispose();
            heartBeatSubscription = null;

            streamRepository.stopHeartBeat(streamId);
        }
    }

    public void stopStreamEvents() {
        if (streamEventsSubscription != null) {
            streamEventsSubscription.dispose();
            streamEventsSubscription = null;
        }
    }

    @Override
    public void saveKeyboardHeight(int height) {
        // Stores the height under the "keyboard_height" preference key.
        // saveLandscapeKeyboardHeight forwards here too.
        PreferenceCache.getInstance().putInt("keyboard_height", height);
    }

    @Override
    public void saveLandscapeKeyboardHeight(int height) {
        saveKeyboardHeight(height);
    }

    /**
     * Starts at most one heartbeat. A null observable or a thrown exception leaves the field null,
     * so the next call tries again.
     */
    private void startHeartBeat() {
        if (heartBeatSubscription == null) {
            DebugLog.info(getClass().getName(), "mooammaarx startHeartBeat");
            try {
                Observable<SpectatorsModel> spectatorsObservable = streamRepository.startHeartBeat(this.streamId);
                if (spectatorsObservable != null) {
                    heartBeatSubscription = (io.reactivex.disposables.Disposable) spectatorsObservable.subscribeWith(new io.reactivex.observers.DisposableObserver<SpectatorsModel>() {

                        @Override
                        public void onNext(SpectatorsModel spectatorsModel) {
                            DebugLog.info(getClass().getName(), "vvoooa seePresenter onNext spectatorsModel.status=" + spectatorsModel.getStatus() + " mStreamModel.getStatus()=" + (streamModel != null ? streamModel.getStatus() : null) + " mStreamModel=" + (streamModel != null ? streamModel.hashCode() : 0));
                            // Only the first model is kept, because the field is never reassigned
                            // once set.
                            if (lastSpectators == null) {
                                lastSpectators = spectatorsModel;
                            }
                            // Each tick goes to the question callbacks, the chat presenter and the
                            // spectators view, each only when present.
                            if (view != null) {

                                if (view.getQuestionCallbacks() != null) {
                                    view.getQuestionCallbacks().onSpectatorsUpdate(spectatorsModel);
                                }

                                if (view.getChatPresenter() != null) {
                                    view.getChatPresenter().onSpectatorsUpdated(spectatorsModel);
                                }

                                view.showSpectators(spectatorsModel);

                            }
                            // While the model is loaded, every tick re-runs the full chain, so
                            // status changes reported by the heartbeat switch phases and start or
                            // release playback.
                            if (modelLoaded) {
                                reinitStatus();
                                handleStatusPhaseOne();
                                handleStatusPhaseTwo();
                                handleVideo();
                            }
                        }

                        @Override
                        public void onComplete() {
                            DebugLog.info(getClass().getName(), "vikikad seePresenter onCompleted");
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            DebugLog.info(getClass().getName(), "vikikad seePresenter onError e=" + e);
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void startStreamEvents() {
        if (streamEventsSubscription == null) {
            DebugLog.info(getClass().getName(), "biitreer SEE PRESENTER startStreamEvents");
            // The field is not cleared on error or completion, so a new feed starts only after
            // stopStreamEvents, for example through the long-poll reinit action.
            streamEventsSubscription = ((io.reactivex.disposables.Disposable) this.streamRepository.observeEvents(this.streamId).subscribeWith(new io.reactivex.observers.DisposableObserver<TranslationEventModel>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    DebugLog.info(getClass().getName(), "iooasaf SeePresenter mStreamEventsPipe onError");
                }

                @Override
                public void onComplete() {
                    DebugLog.info(getClass().getName(), "iooasaf SeePresenter mStreamEventsPipe onCompleted");
                }

                @Override
                public void onNext(TranslationEventModel model) {
                    // release nulls the view, so events arriving afterwards are dropped.
                    if (view == null) return;
                    // Every event is shown first, whatever its type, and then routed by type
                    // below.
                    view.showTranslation(model);
                    // Type 2 goes to the chat; 4, 13, 15, 16 and 18 go to the questions
                    switch (model.getType()) {
                        case TranslationEventModel.COMMENT:
                            ChatContract.Presenter chat = view.getChatPresenter();
                            if (chat != null) {
                                chat.onEventReceived(model);
                            }
                            break;
                        case TranslationEventModel.VIEW:
                        case TranslationEventModel.QUESTION:
                        case TranslationEventModel.QUESTION_ANSWER_RIGHT:
                        case TranslationEventModel.QUESTION_WINNERS:
                        case TranslationEventModel.QUESTION_FRIEND_ANSWER:
                            QuestionContract.Presenter presenter = view.getQuestionCallbacks();
                            if (presenter != null) {
                                presenter.onTranslationEvent(model);
                            }
                            break;
                        default:
                            break;
                    }
                    DebugLog.info(getClass().getName(), "iooasaf SeePresenter mStreamEventsPipe onNext");
                }
            }));
        }
    }


    private void loadStream(final long delay) {
         // A null controller means the constructor found no stream, so the user is sent back to
         // the main screen.
         if (errorStateMachine == null)
         {
             if (mainNavigator != null) {
                 QuizUtils.noop("Load stream mProgressErrorStateMashine==null");
                 mainNavigator.showQuizMain(false);
             }
             return;
         }

        // The friends overlay is shown while loading and hidden again once the model has been
        // applied below.
        errorStateMachine.setFriendsState(SeeViewStateController.VisibilityState.SHOW);
        errorStateMachine.setNetworkState(SeeViewStateController.VisibilityState.HIDE);
        errorStateMachine.resolveLayout();
        errorStateMachine.applyLayout();

        QuizGameInfoModel quizGameInfoModel = gameInfoProvider.getGameInfo();
        // The stream must be the current game's, built as owner id + "_" + video id; owner -1 and
        // video 5 give "-1_5". On a mismatch playback is reset and the user goes back to the main
        // screen.
        if (!streamId.equals(quizGameInfoModel.getOwnerId() + "_" + quizGameInfoModel.getVideoId()))
        {
            resetPlayback();
            if (mainNavigator != null) {
                QuizUtils.noop("Load stream different stream id");
                mainNavigator.showQuizMain(false);
            }
            return;
        }

        // Set before reinitStatus so phase two and handleVideo can proceed; an error phase left
        // from earlier makes reinitStatus clear it again.
        modelLoaded = true;
            // Replaces the model fetched in the constructor with the one from the game info
            // provider.
            streamModel = gameInfoProvider.getStream(streamId);
            view.showStream(streamModel);

            DebugLog.info(getClass().getName(), "vvoooa loadStream onNext streamModel");

            reinitStatus();
            handleStatusPhaseOne();

            // Finishes the start that onDestroy deferred because the model was not loaded yet.
            if (startPending) {
                handleStatusPhaseTwo();
                handleVideo();
            }

            errorStateMachine.setFriendsState(SeeViewStateController.VisibilityState.HIDE);
            errorStateMachine.setNetworkState(SeeViewStateController.VisibilityState.HIDE);
            errorStateMachine.resolveLayout();
            errorStateMachine.applyLayout();


    }


    /**
     * Phases of the screen. NOT_INITED is the reset value, from which reinitStatus enters any
     * phase without resetting playback.
     */
    enum PresenterState {
        NOT_INITED,
        NON_RECOVERABLE_ERROR,
        RECOVERABLE_ERROR,
        LIVE,
        UPCOMING,
        FINISHED,
        PLAY
    }


}
