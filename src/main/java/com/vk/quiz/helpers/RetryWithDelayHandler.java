package com.vk.quiz.helpers;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.concurrent.TimeUnit;

/**
 * Same counting as RepeatWithDelayHandler, but at the limit the original throwable is passed on.
 * count persists across reuse of one instance.
 */
public class RetryWithDelayHandler implements io.reactivex.functions.Function<Observable<Throwable>, ObservableSource<?>> {
    private int maxRetries;
    private int delayMs;
    private int count = 0;

    public RetryWithDelayHandler(int delayMs) {
        this(delayMs, -1 /* endless */);
    }

    public RetryWithDelayHandler(int delayMs, int maxRetries) {
        super();
        this.maxRetries = maxRetries;
        this.delayMs = delayMs;
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> attempts) {
        return attempts
                .flatMap(new io.reactivex.functions.Function<Throwable, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Throwable throwable) {
                        Observable<Long> toReturn;
                        // Negative maxRetries means unlimited. With maxRetries 3, failures at
                        // count 0 to 2 take the delay branch and the fourth failure passes the
                        // error.
                        if (count++ >= maxRetries && maxRetries >= 0) {
                            // If maximum retries is reached then pass the error.
                            toReturn = Observable.error(throwable);
                        } else {
                            // After a delay, retry.
                            Observable.just(new Object());
                            toReturn = Observable.timer(delayMs, TimeUnit.MILLISECONDS);
                        }
                        return toReturn;
                    }
                });
    }
}
