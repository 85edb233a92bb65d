/*
 * Drives the question screen for one stream and forwards incoming data to a
 * QuestionContract.View2. The constructor takes the stream id and main flag from its arguments on
 * first creation, or from the bundle-backed StateController on recreation. It then looks up the
 * cached stream and that stream's user. onTranslationEvent picks a view method by event type, and
 * onSpectatorsUpdate copies viewer and lives counts to the view. unsubscribe disposes whatever
 * subscriptions are held in the Disposable fields.
 */
package com.vk.quiz.fragments.questions;

import android.os.Bundle;

import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.StreamService;
import com.vk.quiz.helpers.DebugLog;

import io.reactivex.disposables.Disposable;
import models.SpectatorsModel;
import models.StreamModel;
import models.TranslationEventModel;
import models.UserModel;
import models.viewstates.StateController;

public class QuestionPresenter implements QuestionContract.Presenter {

    public static String TAG = "QUESTION_PRESENTER";
    private Disposable livesDisposable;
    private Disposable eventsDisposable;
    private Disposable spectatorsDisposable;
    private Disposable questionDisposable;
    private Disposable winnersDisposable;
    private Disposable qrDisposable;
    private Disposable translationDisposable;

    QuizRepository userCache = QuizRepository.getInstance();
    StreamService streamCache = StreamService.getInstance();

    private QuestionContract.View2 view;
    private String streamId;
    private boolean isMainStream;
    private UserModel user;
    private StateController stateController;
    private StreamModel stream;
    private boolean restored;

    /**
     * The view receives this presenter through setPresenter before stream and user are assigned,
     * so during that call both fields are still null.
     */
    public QuestionPresenter(QuestionContract.View2 view, String streamId, boolean isMainStream, Bundle bundle) {

        DebugLog.info(getClass().getName(), "");
        this.view = view;

        this.isMainStream = isMainStream;
        this.view.setPresenter(this);
        this.streamId = streamId;
        this.stateController = StateController.get(bundle);

        // A null bundle means a first creation. The arguments are written into the StateController
        // so a later recreation can read them back. When restoring, the passed streamId and
        // isMainStream are overridden by the stored values.
        if (bundle == null) {
            DebugLog.info(getClass().getName(), "mopl bundle==null streamId=" + streamId);
            stateController.setMainModelSrt(streamId);
            stateController.setMainModelBool(isMainStream);

            this.streamId = streamId;
            this.isMainStream = isMainStream;

            restored = false;
        } else {
            DebugLog.info(getClass().getName(), "mopl bundle!=null  mStateController.getMainModel()=" + stateController.getMainModelSrt());
            this.streamId = stateController.getMainModelSrt();
            this.isMainStream = stateController.isMainModelBool();
            restored = true;
        }
        // The lookup uses this.streamId, which is the restored value when a bundle was given. If
        // no stream is cached, user stays null.
        stream = streamCache.getStream(this.streamId);
        if (stream != null)
            user = userCache.getCachedUser(stream.getUserId());
    }

    @Override
    public void start() {

    }

    /**
     * Each non-null Disposable is disposed and then nulled, so a second call does nothing and the
     * fields can be reassigned later.
     */
    @Override
    public void unsubscribe() {

        if (translationDisposable != null) {
            translationDisposable.dispose();
            translationDisposable = null;
        }
        if (qrDisposable != null) {
            qrDisposable.dispose();
            qrDisposable = null;
        }
        if (winnersDisposable != null) {
            winnersDisposable.dispose();
            winnersDisposable = null;
        }
        if (questionDisposable != null) {
            questionDisposable.dispose();
            questionDisposable = null;
        }
        if (spectatorsDisposable != null) {
            spectatorsDisposable.dispose();
            spectatorsDisposable = null;
        }
        if (eventsDisposable != null) {
            eventsDisposable.dispose();
            eventsDisposable = null;
        }
        if (livesDisposable != null) {
            livesDisposable.dispose();
            livesDisposable = null;
        }

    }

    @Override
    public void onPause() {
        DebugLog.info(getClass().getName(), "lllehhem ChatPresenter pause");
    }

    @Override
    public void onResume() {
        DebugLog.info(getClass().getName(), "lllehhem ChatPresenter resume");

    }

    @Override
    public void onDestroy() {
    }


    @Override
    public StateController getStateController() {
        return this.stateController;
    }


    @Override
    public void onTranslationEvent(TranslationEventModel translationEventModel) {

        // The event must be non-null, because its type is read here for logging before the view
        // check.
        DebugLog.info(getClass().getName(), "varasdq onNext translationEventModel=" + translationEventModel.getType() );

        // When no view is set, the event is dropped. Types other than the four handled below are
        // ignored.
        if (view != null) {

            if(translationEventModel.getType() == TranslationEventModel.QUESTION ){
                DebugLog.info(getClass().getName(), "varasdq onNext translationEventModel=QUESTION");
                view.showQuestion(translationEventModel);
            }else if(translationEventModel.getType() == TranslationEventModel.QUESTION_ANSWER_RIGHT ){
                view.showQuestionResult(translationEventModel);
            }
            else if(translationEventModel.getType() == TranslationEventModel.QUESTION_WINNERS){
                view.showWinners(translationEventModel.getWinners(), translationEventModel.getViewCount(), (int) translationEventModel.getQuestionEndTime());
            }
            else if(translationEventModel.getType() == TranslationEventModel.QUESTION_FRIEND_ANSWER){
                view.showFriend(translationEventModel.getQrFriend());
            }
        }

    }


    /**
     * Unlike onTranslationEvent, this dereferences view without a check, so a view must be set
     * before spectator updates arrive.
     */
    @Override
    public void onSpectatorsUpdate(SpectatorsModel spectatorsModel) {
        view.setViewersCount(spectatorsModel.getCount());
        view.setLivesCount(spectatorsModel.getLivesCount());
    }
}
