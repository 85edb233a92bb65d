/*
 * Declares the two sides of a presenter and view pair for the stream viewing screen.
 * SeeContractPresenter receives lifecycle events, refresh requests, chat-mode changes and keyboard
 * heights. SeeViewContract exposes what the presenter can drive on screen: progress, errors,
 * video, spectators, translations and streams. The view also hands out the chat and question
 * presenters, and a SeeViewStateController drives its progress and error methods.
 */
package com.vk.quiz.fragments.see;

import io.reactivex.Observable;

import com.vk.quiz.fragments.questions.QuestionContract;
import com.vk.quiz.fragments.see.pages.chat.ChatContract;
import com.vk.quiz.helpers.LifecycleListener;
import com.vk.quiz.helpers.PresenterAware;
import com.vk.quiz.widgets.error.ErrorContract;

import models.SpectatorsModel;
import models.StreamModel;
import models.TranslationEventModel;
import models.viewstates.StateController;

public interface SeeContract {
    interface SeeContractPresenter extends LifecycleListener {
        void release();
        void registerActionReceiver();
        StateController getStateController();

        void onChatModeChanged(boolean disablesChat);

        void bindListener(SeeView view);
        void saveLandscapeKeyboardHeight(int height);
        void onRefresh();
        void saveKeyboardHeight(int height);
    }

    interface SeeViewContract extends PresenterAware<SeeContractPresenter> {
        void showQuestions();
        void showFriends();
        void hideErrorView();
        void exitToMain();

        ChatContract.Presenter getChatPresenter();

        void stopVideo();

        QuestionContract.Presenter getQuestionCallbacks();

        void showSpectators(SpectatorsModel spectators);

        void showProgress();
        void hideProgress();

        void showError(String title, String message, ErrorContract.RetryListener errorType);
        void hideError();

        /**
         * The controller set here calls showProgress, hideProgress, showError and hideError on
         * this view from its applyLayout method.
         */
        void setStateController(SeeViewStateController stateController);

        /**
         * claimVideoView places the video over the view's holder; startVideoPlay starts the stream
         * and attaches the media controller.
         */
        Observable<Object> claimVideoView();
        Observable<Object> startVideoPlay();

        void showTranslation(TranslationEventModel translationEvent);

        void showStream(StreamModel stream);
    }
}
