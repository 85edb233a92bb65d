/*
 * Process-wide event bus: post pushes any object into one PublishProcessor, and subscribe delivers
 * only events whose runtime class equals the requested type exactly, so subclasses are not
 * delivered. Events posted before a subscription are not replayed to it.
 */
package com.vk.quiz.api;

public class EventBus {

    private static EventBus instance;
    private final io.reactivex.processors.PublishProcessor relay = io.reactivex.processors.PublishProcessor.create();

    /**
     * The synchronized null recheck makes concurrent first calls create a single instance.
     */
    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
    }

    public static EventBus getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    public <T> io.reactivex.disposables.Disposable subscribe(final Class<T> type, io.reactivex.functions.Consumer<T> topicNext) {
        return relay.filter(new io.reactivex.functions.Predicate() {
            @Override
            public boolean test(Object o) {
                return o.getClass().equals(type);
            }
        })
        .map(new io.reactivex.functions.Function<Object, T>() {
            @Override
            public T apply(Object o) {
//                noinspection unchecked
                return (T) o;
            }
        }).doOnError(new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
            }
        }).retry().subscribe(topicNext);
    }

    public void post(Object event) {
        relay.onNext(event);
    }
}
