/*
 * Pairs a login screen view with its presenter: the presenter starts VK login from an activity,
 * receives the token or error, and drives the view's loading and reset states while a view is
 * attached.
 */
package com.vk.quiz.fragments.tutorial;

import android.app.Activity;

import com.vk.quiz.helpers.LifecycleListener;
import com.vk.quiz.helpers.PresenterAware;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;

public interface TutorialContract {

    interface TutorialView extends PresenterAware<TutorialPresenter> {

        void setLoading(boolean show);

        void resetState();

    }

    interface TutorialPresenter extends LifecycleListener {

        void loginWithVk(Activity activity);

        void onLoginSuccess(VKAccessToken result);

        void onLoginError(VKError error);

        void attachView(TutorialView view);

        void detachView();
    }

}
