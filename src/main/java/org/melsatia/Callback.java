/*
 * Callbacks a listener implements: a result, each item, an error, completion.
 */
package org.melsatia;

/**
 * Слушатель.
 */
public interface Callback<T> {
    void onSuccess(CallbackResult result);

    void onNext(T t);

    void onError(Throwable e);

    void onComplete();
}
