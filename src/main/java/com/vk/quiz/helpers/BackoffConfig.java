/*
 * Holds one process-wide set of retry settings (delay multiplier, base delay, maximum retries)
 * plus attempt and fail counters, with setters that take untyped values and cast them. Null
 * arguments to the multiplier, delay and retry setters leave the current value unchanged.
 */
package com.vk.quiz.helpers;

public class BackoffConfig {
    private static final BackoffConfig instance = new BackoffConfig();
    private final float defaultMultiplier = 0.75f;
    private final long defaultDelay = 2000;
    private final int defaultMaxRetries = 5;
    private final int defaultOffset = 0;
    private final int defaultCount = 0;
    private double multiplier = defaultMultiplier;
    private long delay = defaultDelay;
    private int maxRetries = defaultMaxRetries;
    private int attemptCount = 0;
    private int failCount = 0;

    private BackoffConfig() {
    }

    public static BackoffConfig getInstance() {
        return instance;
    }

    public float getMultiplier() {
        return (float) ((multiplier > 0) ? multiplier : defaultMultiplier);
    }

    public void setMultiplier(Object value) {
        if (value == null)
            return;
        // The argument must be a Double; for example -1.0 or 0.0 stores the default 0.75, while
        // 1.5 is kept as 1.5.
        multiplier = (((Double)value).doubleValue() > 0) ? ((Double)value).doubleValue() : defaultMultiplier;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(Object value) {
        if (value == null)
            return;
        // The cast needs a boxed Long; an Integer argument throws ClassCastException.
        delay = (Long)value;
    }

    public long getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(Object value) {
        if (value == null)
            return;
        maxRetries = (Integer)value;
    }

    /**
     * This setter and setAttemptCount have no null check, so a null argument throws
     * NullPointerException on unboxing.
     */
    public void setFailCount(Object value) {
        failCount = (Integer) value;
    }

    public void setAttemptCount(Object value) {
        attemptCount = (Integer) value;
    }
}
