/*
 * Marks an object that can be handed a presenter of type T.
 */
package com.vk.quiz.helpers;

public interface PresenterAware<T> {
    void setPresenter(T presenter);
}
