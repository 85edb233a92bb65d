package com.vk.quiz.helpers;

import io.reactivex.d_2;
import io.reactivex.g_2;

import java.util.concurrent.TimeUnit;

/**
 * Same counting as RepeatWithDelayHandler, but the error passed on is the original throwable.
 * count persists across reuse of one instance.
 */
public class RetryWithDelayHandler implements io.reactivex.c.e<d_2<Throwable>, g_2<?>> {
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
    public g_2<?> a(d_2<Throwable> attempts) {
        return attempts
                .a(new io.reactivex.c.e<Throwable, g_2<?>>() {
                    @Override
                    public g_2<?> a(Throwable throwable) {
                        d_2<Long> toReturn;
                        // Negative maxRetries means unlimited. With maxRetries 3, failures at
                        // count 0 to 2 take the delay branch and the fourth failure passes the
                        // error.
                        if (count++ >= maxRetries && maxRetries >= 0) {
                            // If maximum retries is reached then pass the error.
                            toReturn = d_2.b(throwable);
                        } else {
                            // After a delay, retry.
                            d_2.b(new Object());
                            toReturn = d_2.b(delayMs, TimeUnit.MILLISECONDS);
                        }
                        return toReturn;
                    }
                });
    }
}
