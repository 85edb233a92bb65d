/*
 * A repeatWhen handler. Each completion signal from the source is turned into a delayMs timer,
 * after which the source is resubscribed. Once maxRepeats repeats have run, the handler's stream
 * completes instead, and no further resubscription follows. A negative maxRepeats (the
 * single-argument default) repeats without limit. count lives in the instance, so reusing one
 * handler for several streams shares and exhausts the same count.
 */
package com.vk.quiz.helpers;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.concurrent.TimeUnit;

public class RepeatWithDelayHandler implements io.reactivex.functions.Function<Observable<Object>, ObservableSource<?>> {
    private int maxRepeats;
    private int delayMs;
    private int count = 0;

    public RepeatWithDelayHandler(int delayMs) {
        this(delayMs, -1 /* endless */);
    }

    public RepeatWithDelayHandler(int delayMs, int maxRepeats) {
        super();
        this.maxRepeats = maxRepeats;
        this.delayMs = delayMs;
    }

    @Override
    public ObservableSource<?> apply(Observable<Object> attempts) {
        return attempts
                .flatMap(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object throwable) {
                        return createRetryDelay(throwable);
                    }
                    public ObservableSource<?> createRetryDelay(Object throwable) {
                        Observable<Long> toReturn;
                        // count is compared before it increments. With maxRepeats 2, signals at
                        // count 0 and 1 get timers and the third (count 2) errors, so the source
                        // runs three times. The error is then swallowed by onErrorResumeNext
                        // below.
                        if (count++ >= maxRepeats && maxRepeats >= 0) {
                            // If maximum repeats is reached then signal the end, which completes the sequence.
                            toReturn = Observable.error(new Throwable());
                        } else {
                            // After a delay, repeat.
                            Observable.just(new Object());
                            toReturn = Observable.timer(delayMs, TimeUnit.MILLISECONDS);
                        }
                        return toReturn;
                    }
                })
                .onErrorResumeNext(Observable.empty());
    }
}
