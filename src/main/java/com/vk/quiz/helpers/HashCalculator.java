/*
 * Computes a question hash through the CleverHash binding, which is backed by the native "gojni"
 * library loaded once when this class initializes.
 */
package com.vk.quiz.helpers;

import CleverHash.CleverHash;

import android.content.Context;

public class HashCalculator {
    static {
        System.loadLibrary("gojni");
    }

    /**
     * The binding takes questionId before sessionId, so the arguments are passed in that order.
     */
    public String computeHash(String key, String gameId, String sessionId, int questionId, Context context) {
        return CleverHash.createHash(key, gameId, questionId, sessionId);
    }
}
