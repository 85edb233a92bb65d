/*
 * Groups the error screen's interfaces: a view that takes a presenter, the presenter, and a retry
 * callback.
 */
package com.vk.quiz.widgets.error;

import com.vk.quiz.helpers.LifecycleListener;
import com.vk.quiz.helpers.PresenterAware;

public interface ErrorContract {

    interface View2 extends PresenterAware<Presenter> {

    }

    interface Presenter extends LifecycleListener {

    }

    interface RetryListener {
        void onRetry();
    }
}
