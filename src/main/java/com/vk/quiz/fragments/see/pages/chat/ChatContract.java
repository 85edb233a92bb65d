/*
 * Defines the contract between the chat screen and its presenter. The screen accepts an adapter
 * and scroll requests. The presenter receives lifecycle callbacks, spectator updates and incoming
 * events, and it exposes a StateController that the screen saves with its instance state.
 */
package com.vk.quiz.fragments.see.pages.chat;

import android.content.Context;

import com.vk.quiz.helpers.LifecycleListener;
import com.vk.quiz.helpers.PresenterAware;

import models.SpectatorsModel;
import models.TranslationEventModel;
import models.viewstates.StateController;

public interface ChatContract {
    public interface Screen extends PresenterAware<ChatContract.Presenter> {

        void setAdapter(ChatAdapter adapter);

        void scrollToLast(boolean b);

        Context getContext();
    }

    public interface Presenter extends LifecycleListener {

        void release();

        void onSpectatorsUpdated(SpectatorsModel spectatorsModel);

        void onEventReceived(TranslationEventModel o);

        StateController getState();
    }

}
