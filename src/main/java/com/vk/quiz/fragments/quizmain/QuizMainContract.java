/*
 * Pairs the quiz main screen's presenter and view. The presenter gets lifecycle callbacks plus
 * load and stop requests. The view opens streams, shows errors, takes game info, shows a loading
 * state, and reports whether it is visible and attached.
 */
package com.vk.quiz.fragments.quizmain;

import com.vk.quiz.helpers.LifecycleListener;
import com.vk.quiz.helpers.PresenterAware;
import com.vk.quiz.widgets.error.ErrorContract;

import models.QuizGameInfoModel;

public interface QuizMainContract {

    interface Presenter extends LifecycleListener {

        public void loadIfNeeded(boolean force);

        public void onStop();

    }

    interface MainView extends PresenterAware<Presenter> {

        public void showStream(int ownerId, int videoId, boolean force);

        public void showError(int title, int description, ErrorContract.RetryListener listener);

        public void loadStream(QuizGameInfoModel game);

        public void setLoading(boolean loading);

        public boolean isVisibleToUser();

        public boolean isViewAdded();

    }

}
