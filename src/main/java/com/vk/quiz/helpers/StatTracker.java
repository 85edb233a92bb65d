/*
 * Sends named statistics events through QuizRepository.postAction, ignores their results and only
 * logs failures. The singleton is created on first access.
 */
package com.vk.quiz.helpers;

import com.vk.quiz.api.QuizRepository;

public class StatTracker {
    QuizRepository repository = QuizRepository.getInstance();
    private static StatTracker instance;

    private io.reactivex.observers.DisposableObserver<Object> subscription;

    private static synchronized void ensureInstance() {
        if(instance == null) {
            instance = new StatTracker();
        }
    }

    public static StatTracker getInstance() {
        // The unlocked null check is a fast path; ensureInstance repeats it under the class lock,
        // so concurrent first calls create only one tracker.
        if(instance == null) {
            ensureInstance();
        }

        return instance;
    }

    public void trackEvent(final String event) {
        DebugLog.info("Stat","Emit event: " + event);

        // Each call overwrites the stored observer without disposing the previous one, so earlier
        // requests keep running to completion.
        subscription = this.repository
                .postAction(event)
                .subscribeWith(new io.reactivex.observers.DisposableObserver<Object>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        String error = "Stat tracker error: " + event;

                        DebugLog.info("Track event", error);
                        QuizUtils.noop(error);
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }
}
