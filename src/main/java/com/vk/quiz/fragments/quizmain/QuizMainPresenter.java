/*
 * Fetches quiz game info through QuizRepository, picks what the view shows from the game's status,
 * and keeps the data fresh with retries and delayed re-fetches posted on a Handler. onResume
 * starts a fetch. A successful result goes through handleGameInfo, which either hands the game to
 * the view or calls loadStream, and loadStream loads the matching StreamModel from StreamService
 * before showing it. gameInfoSubscription marks a fetch in flight and pendingStreamTask marks a
 * queued one, and both gate new fetches. onStop clears view, so every callback checks it for null;
 * onStop also cancels queued Handler work and drops the event registration made in the
 * constructor.
 */
package com.vk.quiz.fragments.quizmain;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.vk.quiz.R;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.api.StreamService;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.ValueHolder;
import com.vk.quiz.widgets.error.ErrorContract;

import io.reactivex.observers.DisposableObserver;
import models.QuizGameInfoModel;
import models.StreamModel;

public class QuizMainPresenter implements QuizMainContract.Presenter, EventDispatcher.EventListener
{
    public static String TAG = "QUIZ_MAIN_VIEW_PRESENTER";


    QuizRepository sessionManager = QuizRepository.getInstance();
    StreamService settingsStore = StreamService.getInstance();
    SceneService gameManager = SceneService.getInstance();

    private QuizMainContract.MainView view;
    GiftManager progressTracker = GiftManager.QuizGameInfoFactory.getInstance();
    /**
     * Non-null while a game-info request is in flight; fetchGameInfo starts nothing new until
     * onError or handleGameInfo sets it back to null.
     */
    private DisposableObserver gameInfoSubscription;
    /**
     * Last stream loaded by loadStream; while it is still null, a stream error also calls
     * retryLoad.
     */
    private StreamModel stream;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * presenter.
     */
    private Handler handler = new Handler();

    /**
     * Delayed re-fetch queued by scheduleStreamLoad; while it is set, loadIfNeeded does nothing.
     */
    private Runnable pendingStreamTask;
    /**
     * Counts failed loads for the presenter's whole life; nothing here resets it.
     */
    private int retryCount = 0;

    public QuizMainPresenter(QuizMainContract.MainView view, Context context, Bundle args)
    {
        DebugLog.info(getClass().getName(), "");
        this.view = view;
        // Registers for event type 30, which onEvent turns into an immediate re-fetch; onStop
        // removes the same registration.
        EventDispatcher.getInstance().addListener(this, 30);
    }

    @Override public void onDestroy()
    {
        loadGameInfo();
    }

    @Override public void onPause()
    {

    }

    @Override public void onStop()
    {
        // Cleared first, so callbacks from requests that are still running find no view and stop.
        view = null;
        EventDispatcher.getInstance().removeListener(this, 30);
        if (gameInfoSubscription != null) {
            gameInfoSubscription.dispose();
            gameInfoSubscription = null;
        }
        // Passing null drops every pending Runnable, both retries and the delayed re-fetch.
        handler.removeCallbacksAndMessages(null);
        pendingStreamTask = null;
    }

    @Override public void onResume()
    {
        fetchGameInfo(false);
    }

    public void loadGameInfo()
    {
        loadIfNeeded(true);
    }

    /**
     * Skips the call once onStop has cleared the view, and also while a delayed re-fetch is
     * queued, since that task will fetch anyway.
     */
    @Override public void loadIfNeeded(boolean forece)
    {
        if (view == null || pendingStreamTask != null) return;
        fetchGameInfo(forece);
    }

    /**
     * Calls one to four each post a forced fetch after 2000 ms. The fifth and later calls show the
     * error view, whose retry action forces a fetch at once. Because the counter is never reset,
     * any failure after that goes straight to the error view.
     */
    private void retryLoad()
    {
        retryCount++;
        if (retryCount < 5) {
            handler.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    fetchGameInfo(true);
                }
            }, 2000);
            if (view != null) {
                view.setLoading(true);
            }
        } else {
            ErrorContract.RetryListener listener = new ErrorContract.RetryListener()
            {
                @Override public void onRetry()
                {
                    fetchGameInfo(true);
                }
            };
            view.showError(R.string.error_view_text, R.string.vk_retry, listener);
        }
    }

    /**
     * True when no "quiz_model" entry is stored or a "need_reload_main" flag is present;
     * fetchGameInfo ORs this into the force argument.
     */
    private boolean isReloadNeeded()
    {
        return !KeyValueStore.getInstance().contains("quiz_model") ||
                KeyValueStore.getInstance().get("need_reload_main") != null;
    }

    private void fetchGameInfo(boolean force)
    {
        // Runs only with an added view and no request already in flight, so overlapping calls from
        // onResume, retries and timers collapse into one request.
        if (view != null && view.isViewAdded() && gameInfoSubscription == null) {
            view.setLoading(force);
            gameInfoSubscription =
                    sessionManager.loadQuizInfo(force || isReloadNeeded())
                            .subscribeWith(new DisposableObserver()
                            {
                                @Override public void onNext(Object gameInfo)
                                {
                                    handleGameInfo((QuizGameInfoModel) gameInfo);
                                }

                                @Override public void onComplete()
                                {
                                    DebugLog.info(getClass().getName(),
                                            "irasdf loadUserExtended onCompleted");
                                }

                                @Override public void onError(Throwable e)
                                {
                                    // Cleared before anything else, so the fetch that retryLoad
                                    // schedules is not blocked by this failed request.
                                    gameInfoSubscription = null;
                                    DebugLog.info(getClass().getName(),
                                            "earad loadUserExtended exception e=" + e.getMessage());
                                    e.printStackTrace();
                                    if (view == null) return;
                                    view.setLoading(false);
                                    retryLoad();
                                }

                                // Branches are tried in order. A "planned" game goes to
                                // view.loadStream, and a closed one shows the closed-game error.
                                // One that needs an update reaches the view only while the view is
                                // not visible. Otherwise a positive ValueHolder.value routes it
                                // through this presenter's loadStream, and any other case goes
                                // straight to view.loadStream. A null result counts as a failure
                                // and goes to retryLoad.
                                public void handleGameInfo(QuizGameInfoModel gameInfo)
                                {
                                    if (progressTracker != null) {
                                        progressTracker.putGameInfo(gameInfo);
                                    }

                                    if (view != null) {
                                        view.setLoading(false);

                                        if (gameInfo != null) {
                                            if (gameInfo.getStatus().equals("planned")) {
                                                if (view != null) {
                                                    view.loadStream(gameInfo);
                                                }
                                            } else if (gameInfo.isClosed()) {
                                                view.showError(R.string.game_closed_error, 0, null);
                                            } else if (gameInfo.isNeedUpdate()) {
                                                if (view != null && !view.isVisibleToUser()) {
                                                    view.loadStream(gameInfo);
                                                }
                                            } else if (ValueHolder.value > 0) {
                                                loadStream(gameInfo);
                                            } else if (view != null) {
                                                view.loadStream(gameInfo);
                                            }

                                            // While the screen is visible, asks for another fetch
                                            // in 5 seconds; scheduleStreamLoad queues it only when
                                            // ValueHolder.value is positive.
                                            if (view != null && view.isViewAdded() && view.isVisibleToUser()) {
                                                DebugLog.info(getClass().getName(),
                                                        "irasdf load stream with delay 5");
                                                scheduleStreamLoad(5);
                                            }
                                        } else {
                                            retryLoad();
                                        }
                                    }
                                    // Cleared last, after the view has been updated, so the next
                                    // fetch can start.
                                    gameInfoSubscription = null;
                                }
                            });

            // The reload flag is consumed by this request, so one flag forces at most one reload.
            KeyValueStore.getInstance().remove("need_reload_main");
        }
    }


    /**
     * Replaces any queued task, so at most one delayed fetch is pending. The delay is in seconds:
     * 5 becomes a 5000 ms post, and 0 runs on the next pass of the looper.
     */
    private void scheduleStreamLoad(long delay)
    {
        if (pendingStreamTask != null) {
            handler.removeCallbacks(pendingStreamTask);
            pendingStreamTask = null;
        }

        if (ValueHolder.value > 0) {
            pendingStreamTask = new Runnable()
            {
                @Override public void run()
                {
                    // Cleared before fetching, so loadIfNeeded works again once this task has run.
                    pendingStreamTask = null;
                    if (view != null && view.isViewAdded()) {
                        DebugLog.info(getClass().getName(), "irasdf run delayed stream");
                        fetchGameInfo(false);
                    }
                }
            };
            handler.postDelayed(pendingStreamTask, delay * 1000);
        }
    }

    /**
     * Does nothing while gameManager reports its scene view as shown. The subscription is not
     * stored, so onStop does not dispose it, and its callbacks rely on view null checks.
     */
    public void loadStream(final QuizGameInfoModel gameInfo)
    {
        if (gameManager.isSeeViewShown()) return;
        settingsStore.loadStream(StreamModel.combineId(gameInfo.getVideoId(), gameInfo.getOwnerId()))
                .subscribe(new DisposableObserver()
                {
                    @Override public void onComplete()
                    {

                    }

                    @Override public void onError(Throwable e)
                    {
                        e.printStackTrace();
                        if (view != null) {
                            view.setLoading(false);
                            // The error path counts against retryCount only until a first stream
                            // has loaded; either way, another fetch is queued for 5 seconds later.
                            if (stream == null) {
                                retryLoad();
                            }
                            scheduleStreamLoad(5);
                        }
                    }

                    @Override public void onNext(Object stream)
                    {
                        handleStream((StreamModel) stream);
                    }

                    public void handleStream(StreamModel stream)
                    {
                        progressTracker.putStream(stream);
                        // The error path checks this field to decide whether a failure still needs
                        // retryLoad.
                        QuizMainPresenter.this.stream = stream;
                        // A game that needs an update is cached but not shown here.
                        if (view != null && !gameInfo.isNeedUpdate()) {
                            view.loadStream(gameInfo);
                            if (view != null) {
                                view.showStream(gameInfo.getOwnerId(), gameInfo.getVideoId(), false);
                            }
                        }
                    }
                });
    }

    /**
     * Event 30 queues a fetch with no delay and replaces any pending one, still only when
     * ValueHolder.value is positive.
     */
    @Override public void onEvent(int eventType, Object... args)
    {
        if (eventType == 30) {
            scheduleStreamLoad(0);
        }
    }
}
