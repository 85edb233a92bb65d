/*
 * Declares the contract between the reply screen and its presenter: lifecycle, keyboard height
 * storage, sending comments and saved state on one side, and showing a draft and receiving the
 * presenter on the other.
 */
package com.vk.quiz.fragments.see.pages.reply;

import com.vk.quiz.helpers.LifecycleListener;
import com.vk.quiz.helpers.PresenterAware;

import models.viewstates.StateController;

public interface ReplyContract {

    interface ReplyPresenter extends LifecycleListener {

        void onStart();

        void setKeyboardHeight(int height);

        boolean sendComment(String text, boolean silent);

        int getKeyboardHeight();

        void saveKeyboardHeight(int height);

        int loadKeyboardHeight();

        StateController getStateController();
    }

    interface ReplyView extends PresenterAware<ReplyPresenter> {

        void showDraft(String draft);
    }
}
