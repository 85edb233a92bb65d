package com.vk.quiz.helpers;

import io.reactivex.d_2;
import io.reactivex.g_2;

import java.util.concurrent.TimeUnit;

/**
 * count is shared by every use of this instance and never reset, so reusing the handler shares one
 * repeat budget.
 */
public class RepeatWithDelayHandler implements io.reactivex.c.e<d_2<Object>, g_2<?>> {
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
    public g_2<?> a(d_2<Object> attempts) {
        return attempts
                .a(new io.reactivex.c.e() {
                    @Override
                    public Object a(Object throwable) {
                        return createRetryDelay(throwable);
                    }
                    public g_2<?> createRetryDelay(Object throwable) {
                        d_2<Long> toReturn;
                        // Negative maxRepeats means unlimited. With maxRepeats 2, the first two
                        // calls (count 0 and 1) take the delay branch and the third (count 2)
                        // takes the error branch.
                        if (count++ >= maxRepeats && maxRepeats >= 0) {
                            // If maximum repeats is reached then pass the error.
                            toReturn = d_2.b(new Throwable());
                        } else {
                            // After a delay, repeat.
                            d_2.b(new Object());
                            toReturn = d_2.b(delayMs, TimeUnit.MILLISECONDS);
                        }
                        return toReturn;
                    }
                });
    }
}
