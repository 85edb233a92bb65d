/*
 * Keeps per-stream state for live broadcasts. Stream models are stored in the GiftManager
 * instance, users go to QuizRepository, extras land in KeyValueStore, and events are buffered per
 * stream id in memory. sendMessage, startHeartBeat and stopHeartBeat read video and owner ids from
 * the stored stream model, so the stream is usually loaded first. observeEvents and loadStream
 * instead derive those ids from the stream id itself. The heartbeat loop repeats its server call,
 * resubscribes after a delay on errors, and writes spectator count, status and balance back into
 * the stored model. Gift purchases lower the stored coin count and notify CoinActionTracker.
 */
package com.vk.quiz.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.vk.quiz.Live;
import com.vk.quiz.helpers.CoinActionTracker;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.RepeatWithDelayHandler;
import com.vk.quiz.helpers.RetryWithDelayHandler;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import models.CoinGiftModel;
import models.SpectatorsModel;
import models.StreamModel;
import models.StreamResponseHolder;
import models.TranslationEventModel;

/**
 * A singleton representing active streams
 *
 */
public class StreamService {

    public static String mockTag = "STREAM_SERVICE_MOCK";
    /**
     * Event buffers keyed by stream id, created on first access in getEvents.
     */
    private final Map<String, LinkedList<TranslationEventModel>> eventsByStream =
            new HashMap<>();
    QuizApi streamApi;
    LongPollManager eventApi;
    QuizRepository quizRepository;
    GiftManager streamStore;
    private Map<String, String> stringCache;

    /**
     * Class Singleton instance.
     */
    private static StreamService sInstance;
    private io.reactivex.subjects.BehaviorSubject<List<StreamModel>> streamsPipe;
    private io.reactivex.subjects.PublishSubject<String> idsPipe;
    /**
     * Receives the stream id after every processed heartbeat. As a BehaviorSubject, it replays the
     * latest id to new subscribers.
     */
    private io.reactivex.subjects.BehaviorSubject<String> heartbeatPipe;
    private io.reactivex.subjects.BehaviorSubject<String> retryPipe;

    /**
     * Takes the API, long-poll manager, repository and store singletons at construction, so those
     * instances are created by the time this one exists.
     */
    public StreamService() {

        streamApi = QuizApi.getInstance();
        eventApi = LongPollManager.getInstance();
        quizRepository = QuizRepository.getInstance();
        streamStore = GiftManager.QuizGameInfoFactory.getInstance();

        stringCache = new HashMap<>();
        DebugLog.info(getClass().getName(), "Init and create pipe");

        streamsPipe = io.reactivex.subjects.BehaviorSubject.create();
        idsPipe = io.reactivex.subjects.PublishSubject.create();

        heartbeatPipe = io.reactivex.subjects.BehaviorSubject.create();
        retryPipe = io.reactivex.subjects.BehaviorSubject.create();

    }

    /**
     * Singleton instance getter and initializer
     */
    private static synchronized void createInstance() {
        if (sInstance == null) {
            sInstance = new StreamService();
        }
    }

    public static StreamService getInstance() {
        if (sInstance == null)
            createInstance();
        return sInstance;
    }


    public StreamModel getStream(String streamId) {

        return streamStore.getStream(streamId);
    }

    public void saveStream(StreamModel stream ) {

        streamStore.putStream(stream);
    }

    /**
     * Video and owner ids are derived from the stream id, so no stored model is needed before the
     * call. Failures are handed to RetryWithDelayHandler, given 2000.
     */
    public Observable<StreamModel> loadStream(String streamId) {

        int videoId = StreamModel.getVideoIdFromStreamId(streamId);
                int userId = StreamModel.getUserIdFromStreamId(streamId);

        return streamApi.loadStream(streamId, videoId, userId)
                .map(new Function<StreamResponseHolder, StreamModel>() {
                    @Override
                    public StreamModel apply(StreamResponseHolder
                                                                         holder) {

                        if (holder != null) {
                            // The stream and user are each cached when present in the response.
                            // If the stream is missing, the lookup below returns whatever was
                            // stored earlier.
                            if (holder.getStreamModel() != null) {
                                saveStream(holder.getStreamModel());
                            }
                            if (holder.getUserModel() != null) {
                                quizRepository.cacheUser(holder.getUserModel(), false);
                            }
                            if (holder.getRegisteredFriends() != null) {
                                KeyValueStore.getInstance().put("registered_friends_objects", holder.getRegisteredFriends());
                            }
                            if (holder.getTodayReward() != null) {
                                KeyValueStore.getInstance().put("today_reward", holder.getTodayReward());
                            }
                            if (holder.getTomorrowReward() != null) {
                                KeyValueStore.getInstance().put("tomorrow_reward", holder.getTomorrowReward());
                            }
                            if (holder.getGifts() != null) {
                                streamStore.putCoinGifts(holder.getGifts());
                            }
                        }
                        // The result is read back from the store rather than taken from the
                        // holder. When the response lacks a stream, the model stored earlier is
                        // emitted.
                        return getStream(streamId);
                    }
                }).retryWhen(new RetryWithDelayHandler(2000));
    }

    /**
     * Expects the stream to be stored already, since its video and owner ids come from the stored
     * model.
     */
    public Observable<Object> sendMessage(String streamId, final String message, final boolean isAnonymous) {
        final StreamModel streamModel = getStream(streamId);
        return streamApi.createComment(streamModel.getVideoId(),streamModel.getUserId(), message, isAnonymous);
    }


    /**
     * Builds the retryWhen handler. Each upstream error maps to a timer of delay milliseconds, and
     * the timer's emission makes retryWhen resubscribe.
     */
    private Function<Observable<Throwable>,ObservableSource<?>> retryOnError(final int delay){ return new Function<Observable<Throwable>, ObservableSource<?>>() {
        @Override
        public ObservableSource<?> apply(Observable<Throwable> observable) throws Exception {
            return observable.flatMap(new Function<Throwable, ObservableSource<?>>() {
                @Override
                public ObservableSource<?> apply(Throwable throwable) throws Exception {
                    // An InterruptedException is passed on as an error, which ends retrying
                    // instead of scheduling another attempt.
                    if (throwable instanceof InterruptedException) {
                        return Observable.error(throwable);
                    }
                    Observable.just(new Object());
                    return Observable.timer(delay, TimeUnit.MILLISECONDS);
                }
            });
        }
    };}

    public Observable<SpectatorsModel> startHeartBeat(final String streamId){
        final StreamModel streamModel = getStream(streamId);
        // Throw away heartbeat stream if there no such stream stored.
        if(streamModel == null){
            // Callers must handle a null return when the stream has not been stored.
            return null;
        }
        // The ids are captured once, so later changes to the stored model do not change which
        // broadcast the heartbeat targets.
        final int videoId = streamModel.getVideoId();
        final int userId = streamModel.getUserId();
        // defer makes every repeat and retry subscription issue a fresh startHeartbeat call
        // instead of replaying the first one.
        return Observable.defer(new Callable(){

                    @Override
                    public Object call() throws InterruptedException {
                        return heartbeat();
                    }

                    public ObservableSource<? extends SpectatorsModel> heartbeat() throws InterruptedException {
                        DebugLog.info(getClass().getName(), "vikikad defer startHeartBeat");
                        return streamApi.startHeartbeat(videoId, userId);
                    }

            })
                .repeatWhen(new RepeatWithDelayHandler(5000))
                .retryWhen(retryOnError(5000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<SpectatorsModel, SpectatorsModel>() {
                    // Runs on the main thread. It re-reads the stored model by id, copies count,
                    // status and balance into it, and then signals heartbeatPipe.
                    @Override
                    public SpectatorsModel apply(SpectatorsModel model) {
                        DebugLog.info(getClass().getName(), "vikikad map");
                        DebugLog.info("Heartbeat", "Heartbeat complete.");
                        QuizUtils.noop("Heartbeat complete.");
                        StreamModel streamModel = getStream(streamId);
                        streamModel.setSpectators(model.getCount());
                        streamModel.setStatus(model.getStatus());
                        streamModel.setBalance(model.getBalance());
                        if (model.getOnlineFriends() != null) {
                            KeyValueStore.getInstance().put("online_friends", model.getOnlineFriends());
                        }
                        heartbeatPipe.onNext(streamId);
                        return model;
                    }
                });


    }

    /**
     * Sends a stop request and forgets it. The returned Disposable is not kept, and errors are
     * only logged.
     */
    public void stopHeartBeat(String streamId) {
        final StreamModel streamModel = getStream(streamId);
        if ( streamModel == null || streamApi == null)
            return;
        streamApi.stopHeartbeat(streamModel.getVideoId(),streamModel.getUserId())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<Object>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.info("Heartbeat", "Stop heartbeat error");
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    /**
     * Polls events for the broadcast whose ids are derived from the stream id. Each event is
     * normalized in map before it reaches subscribers.
     */
    public Observable<TranslationEventModel> observeEvents(final String streamId) {
        final int userId = StreamModel.getUserIdFromStreamId(streamId);
        final int videoId = StreamModel.getVideoIdFromStreamId(streamId);

        DebugLog.info("biitreer", "start stream events");
        return eventApi.pollEvents(videoId, userId)
                .map(new Function<TranslationEventModel, TranslationEventModel>() {
                    @Override
                    public TranslationEventModel apply(TranslationEventModel model) {

                        if (model.getType() == TranslationEventModel.COMMENT &&
                                model.getCommentText() != null) {
                            // Comment text longer than 200 characters is cut to its first 199. For
                            // example, a 250-character comment ends up with 199 characters.
                            if (model.getCommentText().length() > 200) {
                                model.setCommentText(model.getCommentText().substring(0, 199));
                            }
                        }

                        // View events update the spectator count on the stored stream model.
                        if (model.getType() == TranslationEventModel.VIEW) {
                            StreamModel streamModel = getStream(streamId);

                            streamModel.setSpectators(model.getViewCount());
                        }

                        return model;
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) {
                                   // Logs an analytics event with the device ANDROID_ID and the
                                   // stored "last_event" preference (default "u"). Any exception
                                   // while logging is caught here, and doOnError still lets the
                                   // original error reach subscribers.
                                   try {
                                       CustomEvent c = new CustomEvent("StreamsService");
                                       String androidId = Settings.Secure.getString(Live.appContext.getContentResolver(),
                                               Settings.Secure.ANDROID_ID);
                                       SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Live.appContext);
                                       String last = pref.getString(
                                               "last_event", "u");

                                       c.putCustomAttribute("On doOnError", androidId);
                                       c.putCustomAttribute("Last event", last);
                                       Answers.getInstance().logCustom(c);
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }
                                   DebugLog.info("biitreer", "throwable");

                               }
                           }
                );
    }

    public void addEvent(String streamId, TranslationEventModel model) {
        getEvents(streamId).add(model);
    }

    /**
     * Creates and registers an empty list on first access, so addEvent and callers always receive
     * a non-null buffer for the stream.
     */
    public LinkedList<TranslationEventModel> getEvents(String streamId) {
        LinkedList<TranslationEventModel> result = eventsByStream.get(streamId);
        if (result == null) {
            result = new LinkedList<>();
            eventsByStream.put(streamId, result);
        }
        return result;
    }

    /**
     * Adjusts local state only after the server call emits. The gift price is subtracted from the
     * stored coin count, then tracked, broadcast and reported as received, and the new balance is
     * emitted.
     */
    public Observable<Object> purchaseGift(final CoinGiftModel gift) {
        return streamApi.purchaseGift(gift)
                    .map(new Function<Object, Object>() {
                        @Override
                        public Object apply(Object t) {
                            int deduction = gift.getPrice();
                            // For example, with 100 coins and a gift priced 30, newValue is 70,
                            // and that is both saved and emitted.
                            int newValue = streamStore.getGameInfo().getCoinsCount() - deduction;
                            CoinActionTracker.getInstance().trackAction("coins_used", deduction);
                            streamStore.setCoinsCount(newValue);
                            CoinActionTracker.broadcastCoinsSpent(deduction, newValue);
                            CoinActionTracker.notifyGiftReceived(gift);
                            return newValue;
                        }
                    })
                ;
        }



    }
