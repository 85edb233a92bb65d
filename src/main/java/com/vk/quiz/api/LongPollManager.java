/*
 * Runs a long-poll loop for one stream and turns the responses into TranslationEventModel items.
 * pollEvents first asks QuizApi for the poll server URL and forces its wait parameter to 1. It
 * then repeats a plain HTTP GET through httpGet and parses each body with ApiResponseParser,
 * emitting question-type events and at most one comment per response. Ordinary errors retry the
 * same URL after a short delay, while CustomLongpollException escapes the inner loop and makes the
 * outer chain fetch a new server URL. Failure counters, the growing retry delay and the
 * needsFullReconnect flag are static, shared by every instance and subscription; while the flag is
 * set, the next poll fetches execute.getLastQuestion instead.
 */
package com.vk.quiz.api;

import android.annotation.SuppressLint;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.foreground.NetworkStateReceiver;
import com.vk.quiz.helpers.BackoffConfig;
import com.vk.quiz.helpers.CustomLongpollException;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.RepeatWithDelayHandler;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.httpClient.VKHttpClient;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import models.StreamModel;
import models.TranslationEventModel;
import models.VideoLongPollModel;

import org.json.JSONObject;

//- Represents a VK.com longpoll client
public class LongPollManager {

    private QuizApi api;
    private static LongPollManager instance;

    public LongPollManager(QuizApi api) {
        this.api = api;
    }

    /**
     * Synchronized recheck so that concurrent first callers of getInstance create only one
     * instance.
     */
    private synchronized static void ensureInstance(){
        if (instance == null) {
            instance = new LongPollManager(QuizApi.getInstance());
        }
    }

    /**
     * Fast unsynchronized check. The public constructor can still create other instances, and they
     * share all the static state below.
     */
    public static LongPollManager getInstance(){
        if (instance == null){
            LongPollManager.ensureInstance();
        }
        return instance;
    }

    /**
     * Sleep applied before a failed poll is reported. It grows through increaseRetryDelay, goes
     * back to 0 after a good response, and, being static, carries over between streams.
     */
    private static int retryDelayMs = 0;
    /**
     * ts of the last successful response, used only in log messages; it is set to 0 after a failed
     * model.
     */
    private static int lastGoodTs = 0;
    /**
     * Last body read by the normal poll path, or null when the read failed; kept only for error
     * logs.
     */
    private String lastResponse;

    /**
     * Counts failed models in a row; reset on a good response.
     */
    private static int errorCount;
    /**
     * Null responses in a row on a live emitter, compared against FAIL_LIMIT.
     */
    private static int failCount;
    /**
     * While true, the next poll subscription fetches the last question instead of polling, and
     * clears the flag first.
     */
    private static boolean needsFullReconnect = false;

    /**
     * With 2, the first null response retries the same URL and the second in a row forces a full
     * reconnect.
     */
    private static final int FAIL_LIMIT = 2;

    //- Creates an Observable for polling
    public Observable<TranslationEventModel> pollEvents(final int ownerId, final int roundId) {
        // The flatMap runs once per server URL; applyTsParams with withTs false only sets wait=1
        // and keeps the server's ts. retryHandler(0) resubscribes from fetchResponse at once on
        // any error except InterruptedException, so a CustomLongpollException from the inner loop
        // brings a new server URL.
        return fetchResponse(ownerId, roundId)
                .flatMap(new io.reactivex.functions.Function<String, ObservableSource<TranslationEventModel>>() {
                    @Override
                    public ObservableSource<TranslationEventModel> apply(String response) {
                        String ps = applyTsParams(response, 0, false);
                        return pollWithTimeout(ps, ownerId, roundId);
                    }
                })
                .retryWhen(retryHandler(0))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()) // request in the background
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) // call on UI thread
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * defer makes every resubscription call api.getLongPollServer again instead of replaying one
     * result. Errors other than InterruptedException are retried every 510 ms with no limit.
     */
    private Observable<String> fetchResponse(final int ownerId, final int roundId){
        int repeatDelay = 510;
        return Observable.defer(new Callable<ObservableSource<? extends String>>() {

                   @Override
                   public ObservableSource<? extends String> call() throws InterruptedException {
                       return request();
                   }

                   public ObservableSource<? extends String> request() throws InterruptedException {
                       return api.getLongPollServer(ownerId, roundId);
                   }
               })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()) // request in the background
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) // call on UI thread
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .retryWhen(retryHandler(repeatDelay));
    }

    //- Creates a retry handler that repeats after the given delay unless interrupted
    private io.reactivex.functions.Function<Observable<Throwable>, ObservableSource<?>> retryHandler(final int delayMs) {
        // Each error first broadcasts the bad-connection message. InterruptedException is passed
        // on and ends the stream; any other error becomes a timer whose single tick makes
        // retryWhen resubscribe after delayMs.
        return new io.reactivex.functions.Function<Observable<Throwable>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Observable<Throwable> errors) {
                return errors.flatMap(new io.reactivex.functions.Function<Throwable, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Throwable throwable) {
                        Live.sendMessageBroadcast(Live.appContext.getString(R.string.bad_connection));

                        if (throwable instanceof InterruptedException) {
                            QuizUtils.noop("Longpoll Interrupted exception");
                            return Observable.error(throwable);
                        } else {
                            QuizUtils.noop(String.format("Longpoll retry request in %d", delayMs));
                            // Totally unknown connection error. Repeat
                            Observable.just(new Object());
                            return Observable.timer(delayMs, TimeUnit.MILLISECONDS);
                        }
                    }
                });
            }
        };
    }

    int requestCount = 0;

    /**
     * Completions go to RepeatWithDelayHandler, constructed with 200, to drive the next
     * subscription. Errors go to reconnectHandler. Both resubscribe the same poll source object
     * built here.
     */
    private Observable<TranslationEventModel> pollWithTimeout(String res, final int ownerId, final int roundId){
        final String baseUrl = res;
        return Observable.create(createPollSource(baseUrl, ownerId, roundId))
                .repeatWhen(new RepeatWithDelayHandler(200))
                .retryWhen(reconnectHandler())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()) // request in the background
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) // call on UI thread
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    // Returns body and bandwidth
    private Object[] httpGet(String res) {
        // One BackoffConfig value bounds the connect time, the read time and, in BodyReader, the
        // gap between chunks.
        final int timeoutMs = (int) BackoffConfig.getInstance().getDelay();
        HttpURLConnection urlConnection = null;
        // Default result for every failure path: a null body and 0 bandwidth, boxed as Long so the
        // caller's cast to long works.
        Object[] ret = new Object[]{null, 0L};
        try {
            // Process-wide setting that turns off connection reuse for later HttpURLConnection
            // requests, so each poll opens a new connection.
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(res);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(timeoutMs);
            urlConnection.setReadTimeout(timeoutMs);
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            // Because gzip is requested by hand, the body is unwrapped below when the server
            // reports gzip encoding.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            // -1 means the reply was not valid HTTP. Statuses of 400 and up make getInputStream
            // throw, which lands in the IOException branch with the default result.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == -1) {
                QuizUtils.noop("Longpoll response code=-1");
                DebugLog.error("biitreer", "response code=-1");
                return ret;
            }

            InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            // The read happens on the calling thread; BodyReader only adds a watchdog timer and a
            // throughput measure.
            BodyReader readerThread = new BodyReader(urlConnection, in);
            ret[0] = readerThread.readBody();
            ret[1] = readerThread.bandwidth;
            return ret;
        } catch (MalformedURLException e) {
            return ret;
        } catch (IOException e) {
            return ret;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Drains the stream into a String while a Timer watches for stalls, and records throughput.
     */
    private class BodyReader {
        private HttpURLConnection connection;
        private InputStream stream;
        private Timer timer;
        boolean timedOut;
        /**
         * Characters of decoded text per second; it stays -1 when the whole read took under a
         * millisecond.
         */
        private long bandwidth = -1;

        public BodyReader(HttpURLConnection connection, InputStream stream) {
            this.stream = stream;
            this.connection = connection;
        }

        public void markTimedOut() {
            timedOut = true;
        }

        /**
         * Cancels the previous Timer and starts a new one, so the timeout counts from the last
         * chunk received, not from the start.
         */
        private void resetTimeout() {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimeoutTask(this), BackoffConfig.getInstance().getDelay());
        }

        /**
         * The loop stops at end of stream or at the first read that returns after the timer fired.
         * That last chunk is not written, and a timed-out read returns null rather than a partial
         * body.
         */
        public String readBody() {
            InputStreamReader reader = new InputStreamReader(stream);
            StringWriter writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                resetTimeout();
                long start = System.currentTimeMillis();
                int n;
                long total = 0;
                while ((n = reader.read(buffer, 0, buffer.length)) != -1 && !timedOut) {
                    resetTimeout();
                    writer.write(buffer, 0, n);
                    total += n;
                }
                // Example: 50,000 chars in 2,500 ms gives sec 2.5 and bandwidth 20,000.
                long time = (System.currentTimeMillis() - start);
                float sec = time / 1000.0f;
                DebugLog.info("biitreer", "Downloaded: " + String.valueOf(total));
                if (sec > 0) {
                    bandwidth = (long)((float)total / sec);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (timer != null) {
                        timer.cancel();
                    }
                    // The timer is cancelled and the stream closed whether the read ended, timed
                    // out or threw.
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return timedOut ? null : writer.toString();
        }
    }

    /**
     * Runs on the Timer's own thread and only sets the flag. A read that is already blocked still
     * waits for data, or for the connection's read timeout, before the loop sees the flag.
     */
    private class TimeoutTask extends TimerTask {
        private BodyReader reader;

        public TimeoutTask(BodyReader reader) {
            this.reader = reader;
        }

        @Override
        public void run() {
            DebugLog.error("biitreer", "Timed out while downloading.");
            QuizUtils.noop("Longpoll timed out while downloading");
            reader.markTimedOut();
        }
    }

    /**
     * Example: a URL ending in ts=15&wait=25, with ts 42 and withTs true, becomes ts=42&wait=1.
     * With ts 0 the URL's ts is left as it is, so passing baseUrl with 0 restores the server's
     * original ts.
     */
    private String applyTsParams(String response, int ts, boolean withTs) {
        String res = response.replaceFirst("wait=\\d*", "wait=1");
        if (withTs && ts != 0) {
            res = res.replaceFirst("ts=\\d*", "ts=" + ts);
        }
        return res;
    }

    /**
     * Builds a GET URL for the VK API method execute.getLastQuestion, with parameters prepared by
     * the SDK for the current access token.
     */
    private String buildLastQuestionUrl() throws java.io.UnsupportedEncodingException {
        VKParameters parameters = new VKParameters();
        String methodName = "execute.getLastQuestion";
        VKAccessToken token = VKAccessToken.currentToken();
        VKRequest.putPreparedParameters(parameters, methodName, token);
        String base = VKHttpClient.getBaseUrl(token, true, methodName);

        return base + "?" + parameters.getString();
    }

    private ObservableOnSubscribe<TranslationEventModel> createPollSource(final String baseUrl, final int ownerId, final int roundId){
        final String streamId = StreamModel.combineId(ownerId, roundId);

        return new ObservableOnSubscribe<TranslationEventModel>(){
            // Starts at baseUrl and is rewritten after each good or failed response. This object
            // lives as long as the pollWithTimeout chain, so the value persists across repeats and
            // retries; only an outer retry creates a new one.
            private String url = baseUrl;
            @Override
            @SuppressLint("DefaultLocale")
            public void subscribe(ObservableEmitter<TranslationEventModel> e) {
                // Local to each subscription, so at most one COMMENT event is emitted per
                // response.
                int typeTwoSent = 0;
                String response = null;
                try {
                    long delay = 0;
                    long start = System.currentTimeMillis();

                    // The flag is cleared before the request. If the reply is missing or not JSON,
                    // the next attempt polls normally instead of asking for the last question
                    // again.
                    if (needsFullReconnect) {
                        needsFullReconnect = false;
                        String req = buildLastQuestionUrl();
                        QuizUtils.noop("Longpoll getLastQuestion");
                        DebugLog.info("biitreer", "request getLastQuestion");
                        String res = null;
                        Object [] retObj = httpGet(req);
                        res = (String)retObj[0];
                        long useDur = (long) retObj[1];

                        if (res != null) {
                            JSONObject lastq = new JSONObject(res);
                            Object resp = lastq.opt("response");

                            // Only an object under response yields an event; any other shape
                            // completes without emitting.
                            if (resp instanceof JSONObject) {
                                TranslationEventModel event = new TranslationEventModel();
                                event.setType(TranslationEventModel.QUESTION);
                                ApiResponseParser.fillQuestion(event, (JSONObject) resp);

                                QuizUtils.noop("Longpoll hasLastQuestion");
                                e.onNext(event);

                            }
                        }

                        // If e is null or e.isDisposed() is true, the flag is set again and Live is asked
                        // to reinit the longpoll.
                        if (e == null || e.isDisposed()) {
                            needsFullReconnect = true;
                            Live.sendLongPollReinit();
                        } else {
                            // Completion hands control to RepeatWithDelayHandler, so the next
                            // subscription polls url normally.
                            e.onComplete();
                        }

                        return;

                    }

                    DebugLog.info("biitreer", "request=%s" + url);
                    Object [] retObj = httpGet(url);
                    response = (String)retObj[0];
                    long useDur = (long) retObj[1];
                    // delay is the full wall time of the GET, connect included; useDur is the
                    // bandwidth that BodyReader measured.
                    delay = System.currentTimeMillis() - start;
                    lastResponse = response;

                    DebugLog.info("biitreer", String.format("respDur=%d, bandwidth=%d, res=%s", delay, useDur, response));

                    // A null body covers every httpGet failure: a bad URL, an IO error, an HTTP
                    // error status, a -1 code or a stalled read.
                    if (response == null) {
                        // The subscriber is gone, so nothing can be signalled. The flag is set and
                        // Live is asked to restart the long poll.
                        if (e == null || e.isDisposed()) {
                            String msg = String.format(
                                            "Longpoll failed FULL_RECONNECT: res=null, respDur=%d, lastGoodTS=%d, connectionType=%d, url=%s, bandwidth=%d",
                                    delay, lastGoodTs, NetworkStateReceiver.networkSubtype, url, useDur);
                            QuizUtils.noop(msg);
                            DebugLog.error("biitreer", msg);
                            needsFullReconnect = true;
                            Live.sendLongPollReinit();
                        } else {
                            String msg = String.format(
                                    "Longpoll failed: res=null, respDur=%d, lastGoodTS=%d, connectionType=%d, url=%s, bandwidth=%d",
                                    delay, lastGoodTs, NetworkStateReceiver.networkSubtype, url, useDur);
                            QuizUtils.noop(msg);
                            DebugLog.error("biitreer", msg);

                            // 0,1 errors skip
                            failCount++;
                            if (failCount < FAIL_LIMIT) {
                                // retry
                                e.onError(new Exception());
                            } else {
                                // Second null in a row: the counter restarts.
                                // CustomLongpollException makes reconnectHandler pass the error
                                // up, so pollEvents fetches a new server URL, and the flag makes
                                // the first new poll fetch the last question.
                                failCount = 0;
                                needsFullReconnect = true;
                                e.onError(new CustomLongpollException());
                            }
                        }

                        return;
                    }

                    // Parsed even when the subscriber is gone; the result is used only while the
                    // emitter is live.
                    VideoLongPollModel videoLongPollModel = ApiResponseParser.parseLongPoll(response, streamId, ownerId, roundId);

                    if (e != null && !e.isDisposed()) {
                        // A body the parser rejects is treated like a failed poll and forces a
                        // full reconnect.
                        if (videoLongPollModel == null) {
                            needsFullReconnect = true;
                            String msg = String.format("Longpoll failed: videoLongPollModel=null, respDur=%d, lastGoodTS=%d, res=%s, url=%s, bandwidth=%d",
                                    delay, lastGoodTs, response, url, useDur);
                            QuizUtils.noop(msg);
                            DebugLog.error("biitreer", msg);

                            // The sleep runs before the increase, so with failures in a row the
                            // waits are 0, 150, 300, 450, then 600 ms.
                            Thread.sleep(retryDelayMs);
                            increaseRetryDelay();
                            e.onError(new CustomLongpollException());
                            return;
                        }

                        // A good response resets the failure counters and moves url to the
                        // returned ts, so the next poll continues from there.
                        if (!videoLongPollModel.isFailed()) {
                            errorCount = 0;
                            failCount = 0;
                            retryDelayMs = 0;
                            url = applyTsParams(baseUrl, videoLongPollModel.getTs(), true);
                            lastGoodTs = videoLongPollModel.getTs();
                            // Events are checked in order. The first question-type event is
                            // emitted and ends processing, so later events in this response are
                            // dropped; a COMMENT is emitted only if no comment was sent yet.
                            for (TranslationEventModel event : videoLongPollModel.getTranslationEventModels()) {
                                if (event.getType() == TranslationEventModel.QUESTION
                                        || event.getType() == TranslationEventModel.QUESTION_GAME_STOP
                                        || event.getType() == TranslationEventModel.QUESTION_ANSWER_RIGHT
                                        || event.getType() == TranslationEventModel.QUESTION_WINNERS
                                        || event.getType() == TranslationEventModel.QUESTION_FRIEND_ANSWER
                                        || event.getType() == TranslationEventModel.QUESTION_PROMO) {
                                    e.onNext(event);
                                    e.onComplete();
                                    break;
                                } else if (event.getType() == TranslationEventModel.COMMENT && typeTwoSent == 0) {
                                    e.onNext(event);
                                    typeTwoSent++;
                                }
                            }
                            // Reached when no question-type event was found; completion triggers
                            // the next poll.
                            e.onComplete();
                        } else {
                            // Failed model: url goes back to baseUrl's own ts, because
                            // applyTsParams ignores ts 0. The full-reconnect flag is set before
                            // the CustomLongpollException is raised.
                            errorCount++;
                            lastGoodTs = 0;
                            url = applyTsParams(baseUrl, lastGoodTs, true);
                            needsFullReconnect = true;
                            String msg = String.format(
                                    "Longpoll failed: respDur=%d, lastGoodTS=%d, res=%s, connectionType=%d, url=%s, bandwidth=%d",
                                    delay, lastGoodTs, response, NetworkStateReceiver.networkSubtype, url, useDur);
                            DebugLog.error("biitreer", msg);
                            QuizUtils.noop(msg);

                            Thread.sleep(retryDelayMs);
                            increaseRetryDelay();
                            e.onError(new CustomLongpollException());
                        }
                    }
                    else {
                        // The response arrived after the subscriber left; it is only logged and
                        // dropped.
                        String msg = "LongPoll e " + (e.isDisposed()? "disposed" : "not disposed");
                        DebugLog.error("biitreer", msg);
                        QuizUtils.noop(msg);
                    }
                } catch (Exception ex) {
                    if (e != null && !e.isDisposed()) {
                        try {
                            Thread.sleep(retryDelayMs);
                        } catch (InterruptedException interrupted) {
                            interrupted.printStackTrace();
                        }
                        increaseRetryDelay();
                        String msg = "LongPoll ex: " + ex + " " + (ex == null? "null" : ex.getMessage()) + " res:" + lastResponse;
                        DebugLog.error("biitreer", msg);
                        QuizUtils.noop(msg);

                        e.onError(ex);
                    } else {
                        String msg = "LongPoll ex, e disposed. res:" + lastResponse + ", " + ex + " " + (ex == null? "null" : ex.getMessage());
                        DebugLog.error("biitreer", msg);
                        QuizUtils.noop(msg);
                        needsFullReconnect = true;
                        Live.sendLongPollReinit();
                    }
                }
            }
        };
    }

    //- Creates a retry handler for longpoll connection - just repeat!
    private io.reactivex.functions.Function<Observable<Throwable>, ObservableSource<?>> reconnectHandler() {
        // Only CustomLongpollException leaves this inner loop and reaches retryHandler(0) in
        // pollEvents. Every other error resubscribes the same source after 10 ms with its current
        // url, without limit.
        return new io.reactivex.functions.Function<Observable<Throwable>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Observable<Throwable> errors) {
                return errors.flatMap(new io.reactivex.functions.Function<Throwable, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Throwable throwable) {
                        Live.sendMessageBroadcast(Live.appContext.getString(R.string.bad_connection));
                        if (throwable instanceof CustomLongpollException) {
                            QuizUtils.noop("Longpoll exception. Full reconnect.");
                            DebugLog.error("biitreer", "Error. Full reconnect");
                            // pass it downstream to recreate the longpoll client
                            return Observable.error(throwable);
                        } else {
                            DebugLog.error("biitreer", "Longpoll exception. Repeat. ");
                            QuizUtils.noop("Longpoll exception. Repeat. connectionType=" + NetworkStateReceiver.networkSubtype);
                            // Totally unknown connection error. Repeat
                            Observable.just(new Object());
                            return Observable.timer(10L, TimeUnit.MILLISECONDS);
                        }
                    }
                });
            }
        };
    }

    /**
     * Steps through 0, 150, 300, 450 and 600; at 600 the check fails, so 600 ms is the ceiling.
     */
    private void increaseRetryDelay() {
        if (retryDelayMs < 540) {
            retryDelayMs += 150;
        }
    }
}
