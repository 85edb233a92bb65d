/*
 * Drives the login screen: it shows loading and starts VK login with a fixed permission list. When
 * success is reported, it loads friends from the repository and then either starts the main scene
 * or resets the view with an error toast. The view is set in the constructor, replaced by
 * attachView and cleared by detachView, which also disposes any friends load in progress, so a
 * disposed load sends no further callbacks. Completed and failed loads are reported to analytics.
 */
package com.vk.quiz.fragments.tutorial;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.my.tracker.MyTracker;
import com.vk.quiz.R;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.tutorial.TutorialContract.TutorialPresenter;
import com.vk.quiz.fragments.tutorial.TutorialContract.TutorialView;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.StatTracker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.List;

import io.reactivex.disposables.Disposable;
import models.UserModel;

public class TutorialLoginPresenter implements TutorialPresenter{

    private TutorialView view;
    private Disposable usersSubscription;
    /**
     * Singletons fetched once, when the presenter is built.
     */
    QuizRepository userRepository = QuizRepository.getInstance();
    SceneService sceneManager = SceneService.getInstance();

    private Context context;

    public TutorialLoginPresenter(TutorialView view, Context context) {
        this.view = view;
        this.context = context;
        // Registers this presenter on the view, so the view holds it before the caller's own
        // assignment.
        this.view.setPresenter(this);
    }

    @Override
    public void loginWithVk(Activity activity) {
        // Loading is shown first, which hides the login button until a later reset or scene start.
        view.setLoading(true);
        String[] permissions = new String[]{
                "friends",
                "video",
                "notifications",
                "notify",
                "photos",
                "wall",
                "stories",
                "groups",
        };
        // The permission list is passed as is; the outcome comes back through the view, which
        // calls onLoginSuccess or onLoginError.
        VKSdk.login(activity, permissions);
    }

    private void loadUsers(){
        DebugLog.info(getClass().getName(), "mewaadp loadUsers");

        view.setLoading(true);

        DebugLog.info(getClass().getName(), "mewaadp loadUsers 2");

        // Disposes any earlier load, so only one subscription delivers results.
        if( usersSubscription != null){
            usersSubscription.dispose();
            usersSubscription = null;
        }

        usersSubscription = userRepository.loadFriends()
                .subscribeWith(new io.reactivex.observers.DisposableObserver<List<UserModel>>() {

                    // Holds the last list passed to onNext(List). The no-argument onComplete() decides based
                    // on it.
                    List<UserModel> users;

                    @Override
                    public void onNext(List<UserModel> userModel) {

                        DebugLog.info(getClass().getName(), "mewaadp loadUsers onNext userModel="+userModel.size());
                        // Each later emission overwrites the earlier one.
                        users = userModel;
                    }

                    @Override
                    public void onComplete() {
                        DebugLog.info(getClass().getName(), "mewaadp loadUsers onCompleted mView="+view);

                        // With no view attached, nothing is shown, tracked or flushed.
                        if(view==null) {
                            return;
                        }

                        DebugLog.info(getClass().getName(), "mewaadp loadUsers onCompleted 2 mView="+view);

                        DebugLog.info(getClass().getName(), "mewaadp loadUsers mUserModels="+ users);

                        // A non-empty list counts as a registration and starts the scene; a null
                        // list (no onNext before completion) or an empty one is treated as an auth
                        // error.
                        if( users !=null && users.size()>0) {
                            DebugLog.info(getClass().getName(),  "mewaadp loadUsers SceneManager goto APPP!!!");
                            StatTracker.getInstance().trackEvent("registered");
                            sceneManager.start();
                        } else {
                            DebugLog.info(getClass().getName(),  "mewaadp SceneManager goto ERROR!!!");
                            showMessage(context.getString(R.string.welcome_user_error), true);

                            String errorDiscr = "usermodels = null";

                            CustomEvent loggedEvent = new CustomEvent("Auth error");
                            loggedEvent.putCustomAttribute("load app users message users", errorDiscr);
                            Answers.getInstance().logCustom(loggedEvent);

                            view.resetState();
                        }
                        DebugLog.info(getClass().getName(), "onCompleted");
                        // Runs after both branches, so the login event is tracked even when the
                        // list was empty.
                        MyTracker.trackLoginEvent();
                        MyTracker.flush();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.info(getClass().getName(), "onError e="+e);

                        e.printStackTrace();

                        DebugLog.info(getClass().getName(), "mewaadp loadUsers onError");

                        showMessage(context.getString(R.string.welcome_auth_error), true);

                        int errorCode = 514048;

                        // The code and the message are joined without a separator, so the message
                        // "timeout" gives "514048timeout" and a null message gives "514048null".
                        String errorDiscr =  String.valueOf(errorCode)+e.getMessage();

                        CustomEvent loggedEvent = new CustomEvent("Auth error");
                        loggedEvent.putCustomAttribute("load app users message", errorDiscr);
                        Answers.getInstance().logCustom(loggedEvent);

                        view.resetState();
                    }
                });
    }

    @Override
    public void onLoginSuccess(VKAccessToken result) {

        // The token is not used; success only triggers loading friends.
        loadUsers();
    }

    @Override
    public void onLoginError(VKError error) {
        // With no view attached, the error is dropped without a toast.
        if(view==null) {
            return;
        }

        view.resetState();
        showMessage(context.getString(R.string.welcome_auth_error), true);

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void attachView(TutorialView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        if (usersSubscription != null) {
            // Disposing stops the observer, so no further callbacks reach the cleared view. The
            // field stays non-null, and a later loadUsers disposes it again before it replaces it.
            usersSubscription.dispose();
        }
        this.view = null;
    }

    @Override
    public void onDestroy() {
        // Needs an attached view, since it dereferences view, which detachView sets to null.
        view.setLoading(false);
    }


    protected void showMessage(String message, boolean error) {
        // Only error messages are shown; with error false the message is dropped.
        if(error) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        }
    }
}
