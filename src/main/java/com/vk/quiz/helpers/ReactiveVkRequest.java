/*
 * Wraps a VK SDK request as an RxJava Observable. Parameters are added fluently with addParameter
 * before execute(). On subscription, execute() starts the request, logs the method and parameters,
 * converts the response through an optional parser, and emits one value followed by completion.
 * SDK errors become a VkErrorWrapper error, and a failed attempt ends the stream with a generic
 * error. Work is subscribed on the io scheduler and results are delivered on the Android main
 * thread.
 */
package com.vk.quiz.helpers;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import models.errors.VkErrorWrapper;

public class ReactiveVkRequest<T> extends VKRequest {
    public interface ResponseParser<T> {
        T parse(VKResponse response) throws Exception;
    }

    /**
     * Raw type, so any parser may be set; parseResponse casts its result to T unchecked, and a
     * mismatch only shows up where the value is used.
     */
    private ResponseParser parser;

    public ReactiveVkRequest(String methodName) {
        super(methodName, new VKParameters());
    }

    /**
     * Returns the raw type, so a chain needs assigning back to a typed variable to keep T.
     */
    public ReactiveVkRequest setParser(ResponseParser parser) {
        this.parser = parser;

        return this;
    }

    @SuppressWarnings("unchecked")
    public T parseResponse(VKResponse response) throws Exception {
        return (T) parser.parse(response);
    }

    public Observable<T> execute() {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {

                            // The log line puts the method name directly before the key=value&
                            // pairs, for example users.getuser_ids=1&.
                            if (response.request != null) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(response.request.methodName);

                                for (String key: response.request.getMethodParameters().keySet()) {
                                    sb.append(key).append("=").append(response.request.getMethodParameters().get(key)).append("&");
                                }

                                DebugLog.info("VKSDK", sb.toString());

                                DebugLog.info("VKSDK", response.request.methodName + ": " + response.responseString);
                            }

                            if (parser != null) {
                                emitter.onNext(parseResponse(response));
                            } else {
                                // Without a parser the stream still emits once before completing;
                                // the emitted Object carries no data.
                                emitter.onNext((T) new Object());
                            }
                            emitter.onComplete();
                        } catch (Exception e) {
                            DebugLog.error("VKSDK", "VKRequestLive exception=" + e);
                            // Checking isDisposed keeps an error from being delivered after the
                            // subscriber has gone, which RxJava would otherwise route to its
                            // global error handler.
                            if (!emitter.isDisposed()) emitter.onError(e);
                        }
                    }

                    @Override
                    public void onError(VKError vkThrowable) {
                        // The message joins the method name with error code, reason and message
                        // (code and reason with no separator), or with unknown when there is no
                        // API error.
                        QuizUtils.noop("VkRequest failed: " +
                                (vkThrowable.request == null ? "" : vkThrowable.request.methodName) +
                                (vkThrowable.apiError == null ? "unknown"
                                        : vkThrowable.apiError.errorCode +
                                        vkThrowable.apiError.errorReason + " " + vkThrowable.apiError.errorMessage)
                        );

                        DebugLog.error("VKSDK", "VKRequestLive  onError exception=" + vkThrowable + (vkThrowable.request == null ? "" : vkThrowable.request.methodName));
                        if (!emitter.isDisposed()) {
                            emitter.onError(VkErrorWrapper.Companion.builder(vkThrowable));
                        }
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                        DebugLog.error("VKSDK", "VKRequestLive attemptFailed=" + request);
                        if (!emitter.isDisposed())
                            emitter.onError(new Exception("Attempt failed"));
                    }
                });
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Parameters go straight into the request's parameter map, so they must be added before
     * execute() is subscribed.
     */
    public ReactiveVkRequest addParameter(String key, Object value) {
        this.getMethodParameters().put(key, value);
        return this;
    }
}
