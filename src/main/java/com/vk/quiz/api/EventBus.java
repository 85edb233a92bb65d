package com.vk.quiz.api;

public class EventBus {

    private static EventBus instance;
    private final io.reactivex.g.b_2 relay = io.reactivex.g.b_2.c();

    /**
     * getInstance checks without a lock. This synchronized recheck keeps two racing callers from
     * creating separate instances.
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

    public <T> io.reactivex.b.b_2 subscribe(final Class<T> type, io.reactivex.c.d<T> topicNext) {
        return relay.a(new io.reactivex.c.g() {
            @Override
            public boolean a(Object o) {
                // Matches the exact runtime class, so instances of subclasses of type are never
                // delivered.
                return o.getClass().equals(type);
            }
        })
        .a(new io.reactivex.c.e<Object, T>() {
            @Override
            public T a(Object o) {
//                noinspection unchecked
                return (T) o;
            }
        }).a(new io.reactivex.c.d<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                // Errors on the subscription chain are printed to the stack trace.
                throwable.printStackTrace();
            }
        }).b().b(topicNext);
    }

    public void post(Object event) {
        relay.c(event);
    }
}
