/*
 * Defines the two halves of the question screen. A Presenter takes in spectator updates and
 * translation events and pushes them to a View2 as viewer counts, lives, questions, answer
 * results, winners and friend answers. View2 receives its Presenter through PresenterAware, and
 * the Presenter receives lifecycle callbacks through LifecycleListener.
 */
package com.vk.quiz.fragments.questions;

import com.vk.quiz.helpers.LifecycleListener;
import com.vk.quiz.helpers.PresenterAware;

import java.util.ArrayList;

import models.SQFriend;
import models.SpectatorsModel;
import models.TranslationEventModel;
import models.UserModel;
import models.viewstates.StateController;

public interface QuestionContract {

    interface View2 extends PresenterAware<Presenter> {

        void setViewersCount(int viewers);

        void showWinners(ArrayList<UserModel> winners, int viewers, int questionEndTime);

        void showFriend(SQFriend QRfriend);

        void showQuestion(TranslationEventModel translationEventModel);

        void setLivesCount(int livesCount);

        void showQuestionResult(TranslationEventModel translationEventModel);
    }

    interface Presenter extends LifecycleListener {

        void start();

        void unsubscribe();

        void onSpectatorsUpdate(SpectatorsModel spectatorsModel);

        void onTranslationEvent(TranslationEventModel translationEventModel);

        /**
         * Exposes the controller that holds the stream id and main-stream flag across recreation
         * of the screen.
         */
        StateController getStateController();
    }
}
