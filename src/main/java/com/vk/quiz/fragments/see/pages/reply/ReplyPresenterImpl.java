/*
 * Presents the reply screen for one stream. It registers itself on its view, takes the stream id
 * either from the constructor or from restored state, and stores the keyboard height in
 * preferences. sendComment checks the stream's status, posts a local comment event to the event
 * bus unless the send is silent, and then sends the message through the stream service. The
 * lifecycle callbacks do nothing except log on destroy.
 */
package com.vk.quiz.fragments.see.pages.reply;

import android.os.Bundle;

import com.vk.quiz.api.EventBus;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.StreamService;
import com.vk.quiz.helpers.CoinActionTracker;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.PreferenceCache;

import models.StreamModel;
import models.TranslationEventModel;
import models.events.EmitEvent;
import models.viewstates.StateController;

public class ReplyPresenterImpl implements ReplyContract.ReplyPresenter {

    public static String TAG = "REPLY_PRESENTER";

    QuizRepository session = QuizRepository.getInstance();
    EventBus eventBus = EventBus.getInstance();
    StreamService streamRepository = StreamService.getInstance();

    private String streamId;
    private StreamModel stream;

    private StateController stateController;

    private boolean restored;

    private ReplyContract.ReplyView view;

    private boolean commentSent;

    public ReplyPresenterImpl(ReplyContract.ReplyView view, String streamId,
                              Bundle outState) {
        DebugLog.info(getClass().getName(), "");
        this.view = view;
        // The view gets its presenter while it is still being constructed, before the stream is
        // looked up.
        this.view.setPresenter(this);

        this.streamId = streamId;
        stateController = StateController.get(outState);

        // A fresh start stores the given id in the state controller; a restore reads the id back
        // from it, passes it to view.showDraft and marks the presenter as restored.
        if (outState == null) {
            stateController.setMainModelSrt(streamId);
            this.streamId = streamId;
            restored = false;
        } else {
            this.streamId = stateController.getMainModelSrt();
            this.view.showDraft(this.streamId);
            restored = true;
        }

        // Looked up once here; sendComment fetches the stream again on each call.
        stream = streamRepository.getStream(this.streamId);
    }

    @Override
    public int loadKeyboardHeight() {
        // Stored under "keyboard_height", giving 0 until a height has been saved.
        // getKeyboardHeight and setKeyboardHeight only forward to these two methods.
        return PreferenceCache.getInstance().getInt("keyboard_height", 0);
    }

    @Override
    public void saveKeyboardHeight(int height) {
        PreferenceCache.getInstance().putInt("keyboard_height", height);
    }

    @Override
    public int getKeyboardHeight() {
        return loadKeyboardHeight();
    }

    @Override
    public void setKeyboardHeight(int height) {
        saveKeyboardHeight(height);
    }

    @Override
    public boolean sendComment(String text, boolean silent) {

        StreamModel streamModel = streamRepository.getStream(streamId);

        // Sending is refused for an unknown or finished stream.
        if (streamModel == null || streamModel.getStatus() == StreamModel.Status.FINISHED) {
            return false;
        }

        // A non-silent comment is posted to the bus as the current user's own comment, flagged as
        // emitted by the app and special, before the network request starts.
        if (!silent) {
            // посылаем в шину сообщение о том что мы сами написали коммент
            TranslationEventModel tem = new TranslationEventModel();
            tem.setType(TranslationEventModel.COMMENT);
            tem.setUserModel(session.getCurrentUser());
            tem.setCommentText(text);
            tem.setEmittedByApp(true);
            tem.setSpecial(true);

            eventBus.post(EmitEvent.Companion.build(tem));
        }

        // The result means only that the request was started: true is returned at once, and a
        // later error is only printed.
        streamRepository.sendMessage(streamId, text, silent).subscribeWith(new io.reactivex.observers.DisposableObserver<Object>() {
            @Override
            public void onNext(Object aVoid) {
                DebugLog.info(this.getClass().getName(), "onNext");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
                // The coin action is tracked only on the first completed send for this presenter
                // instance.
                if (!commentSent) {
                    CoinActionTracker.getInstance().trackAction("send_comment", 1);
                    commentSent = true;
                }
                DebugLog.info(this.getClass().getName(), "onCompleted");
            }
        });

        return true;
    }

    @Override
    public StateController getStateController() {
        return stateController;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        DebugLog.info(this.getClass().getName(), "");
    }
}
