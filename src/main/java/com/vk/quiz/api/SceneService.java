/*
 * Keeps the single screen controller that swaps the activity's fragments inside one container and
 * routes the app between the tutorial, the quiz main screen, stream screens and stacked
 * KitFragment screens. init must run first to supply the activity, fragment manager and container
 * id, and setResumed(true) must follow before most transactions run, because isUnavailable turns
 * them into no-ops. start resolves the advertising id if needed and then handleStart picks the
 * tutorial or the main screen from the VK login state. Fragments added with
 * addFragmentWithCallback form a visual stack that removeFragment unwinds, re-showing covered
 * screens. A 350 ms debounce window and a captcha dialog share the same instance.
 */
package com.vk.quiz.api;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.MainActivity;
import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizMainFragment;
import com.vk.quiz.fragments.see.SeeView;
import com.vk.quiz.fragments.tutorial.TutorialFragment;
import com.vk.quiz.fragments.video.VideoContract;
import com.vk.quiz.fragments.video.VideoViewFragment;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.KeyboardUtils;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.TintedDrawable;
import com.vk.quiz.widgets.AlertDialogWrapper;
import com.vk.quiz.widgets.CleverImage;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import kit.KitFragment;
import models.CaptchaModel;
import ui.battle.gameloader.GameLoaderFragment;
import ui.battle.questions.GameFragment;

public class SceneService {
    private AppCompatActivity activity;
    private ViewGroup container;
    private int containerId;
    private VideoViewFragment videoFragment;
    private FragmentManager fragmentManager;
    /**
     * Current pending 350 ms timer from startDebounce; it is replaced, disposed or cleared only
     * while holding the monitor of this instance.
     */
    private io.reactivex.disposables.Disposable debounceTimer;
    QuizRepository sessionManager = QuizRepository.getInstance();
    StreamService preferencesStore = StreamService.getInstance();

    /**
     * Time of the last debounced action in milliseconds, or 0 when no window is open; with 0 the
     * elapsed time is the whole clock value, so isClickBlocked reports false.
     */
    private long lastActionTime = 0;

    public AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Stores the host objects that every transaction method reads; nothing else sets them, so
     * calls made before this one find a null fragment manager.
     */
    public void init(AppCompatActivity activity, FragmentManager fragmentManager, int containerId, ViewGroup container) {
        this.activity = activity;
        this.containerId = containerId;
        this.container = container;
        this.fragmentManager = fragmentManager;

        this.fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        });
    }

    /**
     * Caches the video fragment lazily: when the field is null it is looked up by its "VIDEO_VIEW"
     * tag, so a fragment the manager already holds is found again.
     */
    public VideoContract.VideoView getVideoView() {
        if (videoFragment == null && fragmentManager != null) {
            videoFragment = (VideoViewFragment) fragmentManager.findFragmentByTag("VIDEO_VIEW");
        }

        return videoFragment;
    }

    /**
     * Watches the VK token; when it becomes null the session is logged out, shortcuts are removed
     * and start() reruns the routing in handleStart, which then decides between the tutorial and
     * the main screen from the new login state.
     */
    VKAccessTokenTracker accessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            DebugLog.info(getClass().getName(), "mewaadp onVKAccessTokenChanged oldToken="+oldToken+
                    " newToken="+newToken);
            if (newToken == null) {
                sessionManager.logout();
                if (activity != null) {
                    QuizUtils.removeShortcuts(activity);
                }
                start();
            }
        }
    };

    /**
     * Opens a stream screen as SeeView under a fresh VideoViewFragment layered above it, both in
     * the same container and both given tab position 3.
     */
    public void showStream(String streamId) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (videoFragment != null) {
            transaction.remove(videoFragment);
        }

        videoFragment = new VideoViewFragment();
        videoFragment.setTabPosition(3);

        Bundle arguments = new Bundle();
        arguments.putString("stream_id", streamId);

        SeeView seeView = new SeeView();

        seeView.setTabPosition(3);
        seeView.setArguments(arguments);

        // replace clears the container's current fragments and puts SeeView in first; the video
        // fragment is added after it, so it sits on top in the container.
        transaction.replace(containerId, seeView, "SEE_VIEW");
        transaction.add(containerId, videoFragment, "VIDEO_VIEW");

        // The transaction is committed synchronously, so both fragments are attached before
        // requestPresenterLoad and start() are called.
        transaction.commitNowAllowingStateLoss();

        seeView.requestPresenterLoad();
        seeView.start();
    }

    public boolean isLoggedIn() {
        return VKSdk.isLoggedIn();
    }

    /**
     * When no advertising id is cached, fetchAdId runs on a new background thread and handleStart
     * is posted through Live afterwards; otherwise handleStart runs at once on the calling thread.
     */
    public void start() {
        if (ApiClient.INSTANCE.getAdId() == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String deviceId = ApiClient.INSTANCE.fetchAdId();
                        Live.post(new Runnable() {
                            @Override
                            public void run() {
                                QuizUtils.noop("-------------> YOUR DEVICE ID: " + deviceId);
                                handleStart();
                            }
                        });
                    }
                }).start();
        }
        else {
            handleStart();
        }
    }

    private boolean resumed = false;
    /**
     * Clears the whole back stack, then routes by login state, or recreates the activity when it
     * is already destroyed.
     */
    private void handleStart() {
        DebugLog.info(getClass().getName(), "mewaadp handleStart");

        boolean destroyed = true;

        try {
            QuizUtils.noop("Pop backstack handlestart");
            DebugLog.info(getClass().getName(), "mewaadp mFragmentManager.popBackStack try 1");

            // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the entire back stack.
            fragmentManager.popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            DebugLog.info(getClass().getName(), "mewaadp mFragmentManager.popBackStack exception 1");

            // A failed pop is retried once after sleeping one second on the current thread; a
            // second failure is only printed.
            try {
                Thread.sleep(1000);
                DebugLog.info(getClass().getName(), "mewaadp mFragmentManager.popBackStack try 2");
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e1) {
                DebugLog.info(getClass().getName(), "mewaadp mFragmentManager.popBackStack exception 2");
                e1.printStackTrace();
            }
        }

        // destroyed stays true only when the activity exists, the API level is at least
        // JELLY_BEAN_MR1 (where isDestroyed exists) and isDestroyed() returns true; every other
        // case counts as alive.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
            destroyed = false;
        }
        DebugLog.info(getClass().getName(), "mewaadp  destroyed = "+destroyed);
        if (!destroyed) {
            // Logged-in users get token tracking and the main screen; otherwise tracking stops so
            // a token change cannot rerun start while the tutorial is shown.
            if (isLoggedIn()) {
                QuizUtils.noop("SceneServiceMock.handleStart() showQuizMain");
                DebugLog.info(getClass().getName(), "mewaadp  showStart");
                accessTokenTracker.startTracking();
                showQuizMain(false);
            } else {
                DebugLog.info(getClass().getName(), "mewaadp  showTutor");
                stopTokenTracking();
                showTutorial();
            }
        } else {
            if (activity != null) {
                QuizUtils.noop("recreate activity");
                activity.recreate();
            }
        }
    }

    /**
     * Blocked while fewer than 351 ms have passed since startDebounce: with lastActionTime 1000, a
     * check at 1200 gives 200 and returns true, at 1400 gives 400 and returns false.
     */
    public boolean isClickBlocked() {
        synchronized (this) {
            if ((System.currentTimeMillis() - lastActionTime) > 350L) {
                return false;
            }
            return true;
        }
    }

    /**
     * Closes the debounce window at once, so the next isClickBlocked returns false.
     */
    public void cancelDebounce() {
        synchronized (this) {
            if (debounceTimer != null) {
                debounceTimer.dispose();
                debounceTimer = null;
            }
            lastActionTime = 0L;
        }
    }

    /**
     * Opens a new 350 ms window: any earlier timer is disposed, the time is stamped and a fresh
     * timer is scheduled to reset the state when it fires.
     */
    public void startDebounce() {
        synchronized (this) {
            if (debounceTimer != null) {
                debounceTimer.dispose();
                debounceTimer = null;
            }
            lastActionTime = System.currentTimeMillis();
            // The timer runs and delivers on the RxJava io scheduler, so its callbacks take the
            // instance monitor before touching the shared fields.
            debounceTimer = Observable.timer(350L, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribeWith(new io.reactivex.observers.DisposableObserver<Long>() {
                        @Override
                        public void onComplete() {
                            synchronized (SceneService.this) {
                                // The identity check lets only the current timer reset the state,
                                // so a callback from a replaced timer cannot close a newer window.
                                if (debounceTimer == this) {
                                    debounceTimer = null;
                                    lastActionTime = 0L;
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            synchronized (SceneService.this) {
                                if (debounceTimer == this) {
                                    debounceTimer = null;
                                    lastActionTime = 0L;
                                }
                            }
                        }

                        @Override
                        public void onNext(Long aLong) {
                            // The timer emits one value and then completes; onNext clears the
                            // state, so the following onComplete finds debounceTimer no longer
                            // equal to this and does nothing.
                            synchronized (SceneService.this) {
                                if (debounceTimer == this) {
                                    debounceTimer = null;
                                    lastActionTime = 0L;
                                }
                            }
                        }
                    });
        }
    }


    /**
     * Only from LOLLIPOP on: draws content under a translucent status bar and sets the navigation
     * bar color, and the layout flag lets views extend beneath the system bars.
     */
    public void applyTransparentBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            activity.getWindow().setStatusBarColor(0x55000000);
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(Live.appContext, R.color.navigation_bar_color));
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    public void stopTokenTracking() {
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
    }

    /**
     * Performs the same reset as cancelDebounce, so no debounce window survives a pause.
     */
    public void onPause() {
        QuizUtils.noop("SceneServiceMock onPause");
        // cancel debounce
        synchronized (this) {
            if (debounceTimer != null) {
                debounceTimer.dispose();
                debounceTimer = null;
            }
            lastActionTime = 0L;
        }
    }

    public boolean isSeeViewShown() {
        if (fragmentManager == null)return false;
        return fragmentManager.findFragmentByTag("SEE_VIEW") != null;
    }

    public boolean isQuizMainShown() {
        if (fragmentManager == null)return false;
        return fragmentManager.findFragmentByTag("QUIZ_MAIN_VIEW") != null;
    }

    public boolean isGameViewShown() {
        return fragmentManager != null && fragmentManager.findFragmentByTag(GameFragment.FRAGMENT_NAME) != null;
    }

    /**
     * Must be set true for isUnavailable to pass; while false, almost every fragment operation
     * here returns without acting.
     */
    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    private boolean gameStarted = false;

    public void setGameStarted(boolean gameStarted) {
        this.gameStarted = gameStarted;
    }

    /**
     * Removes every fragment whose tag is given in one synchronous transaction; tags with no
     * matching fragment are skipped, and an empty argument list returns before any check.
     */
    public void killFragments(String... fragmentInstance) {
        if (fragmentInstance.length == 0) {
            return;
        }

        if (isUnavailable()) return;

        DebugLog.error("SCENE_SERVICE", "kill all: " + fragmentInstance);
        QuizUtils.noop("kill all fragments " + fragmentInstance);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (String tag : fragmentInstance) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null)
            transaction.remove(fragment);
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Hides the current last fragment with a scale or alpha exit animation chosen by the fragment,
     * so a covering screen can be placed above it.
     */
    private void hideTopFragment() {
        if (isUnavailable()) return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        KitFragment fragment = getTopFragment();
        if (fragment == null) {
            return;
        }
        if (fragment.usesScaleAnimation()) {
            transaction.setCustomAnimations(R.anim.pop_exit_scale_alpha, R.anim.pop_exit_scale_alpha);
        } else {
            transaction.setCustomAnimations(R.anim.pop_exit_alpha, R.anim.pop_exit_alpha);
        }
        transaction.hide(fragment);

        transaction.commitNowAllowingStateLoss();
    }

    private void showTopFragment() {
        if (isUnavailable()) return;
        KitFragment fragment = getTopFragment();
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.pop_enter_scale_alpha, R.anim.pop_enter_scale_alpha);
        transaction.show(fragment);
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Walks the fragment list downward from currentIndex - 1, skipping non-KitFragment entries and
     * root screens; e.g. with [Main(root), A, B] and index 3 it returns B, with [Main(root)] it
     * reaches -1 and returns null.
     */
    private KitFragment findResumableFragment(int currentIndex) {
        final int nextIndex = currentIndex - 1;

        List<Fragment> fragments = fragmentManager.getFragments();

        if (nextIndex < 0) return null;
        if (fragments.get(nextIndex) instanceof KitFragment) {
            KitFragment kitFragment = (KitFragment) fragments.get(nextIndex);
            if (!kitFragment.isRootScreen()) return kitFragment;
            else return findResumableFragment(nextIndex);
        }

        return findResumableFragment(nextIndex);
    }

    /**
     * Starts the downward search at the list size, so the last fragment is checked first.
     */
    private KitFragment findTopFragment() {
        if (isUnavailable()) return null;
        int fragmentsCount = fragmentManager.getFragments().size();
        return findResumableFragment(fragmentsCount);
    }

    /**
     * Removes a stacked screen with an exit animation matching the tab position it was added with,
     * then restores what it covered.
     */
    public void removeFragment(KitFragment fragment) {
         if (isUnavailable()) return;

        // A fragment outside the stack removes the topmost stack screen instead
        if (fragment.isRootScreen()) {
            KitFragment topFragment = findTopFragment();
            // Only a topmost non-root screen that accepts back presses is removed; recursion ends
            // after one step because findTopFragment never returns a root screen.
            if (topFragment != null && topFragment.supportsBackPress()) {
                removeFragment(topFragment);
            }
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Tab 0 slides out, tab 1 moves down; any other position removes without a custom
        // animation.
        switch (fragment.getTabPosition()) {
            case 0:
                transaction.setCustomAnimations(R.anim.pop_exit_move, R.anim.pop_exit_move);
                break;
            case 1:
                transaction.setCustomAnimations(R.anim.pop_exit_move_down, R.anim.pop_exit_move_down);
                break;
        }
        QuizUtils.noop("kitRemoveFragment(): " + fragment);
        transaction.remove(fragment);
        transaction.commitNowAllowingStateLoss();
        // A covering screen hid the one below it when added, so that screen is shown again here.
        if (fragment.coversPrevious()) {
            showTopFragment();
        }

        // If the removal left no fragments at all, the main screen is restored with its animation.
        ensureScreenNotEmpty();
    }

    private void ensureScreenNotEmpty() {
        if (fragmentManager.getFragments().size() == 0) {
            QuizUtils.noop("kitHackEmptyScreen()");
            showQuizMain(true);
        }
    }

    public boolean isBattleResultShown() {
        return fragmentManager != null && fragmentManager.findFragmentByTag("BATTLE_RESULT_FRAGMENT") != null;
    }

    public boolean isGameLoaderShown() {
        return fragmentManager != null && fragmentManager.findFragmentByTag(GameLoaderFragment.FRAGMENT_NAME) != null;
    }


    public void addFragment(KitFragment fragment) {
        addFragmentWithAnimation(fragment, 0);
    }

    public void addFragmentWithAnimation(KitFragment fragment, int position) {
        addFragmentWithCallback(fragment, position, null);
    }

    /**
     * Adds a screen on top of the container, tagged by its screen name, and runs onViewReady and
     * then the optional callback after the commit.
     */
    public void addFragmentWithCallback(final KitFragment fragment, int position, final Runnable callback) {

        if (isUnavailable()) return;

        // A screen whose name is already present is not added again, and the callback never runs
        // in that case.
        if (fragmentManager.findFragmentByTag(fragment.getScreenName()) != null) {
            return;
        }
        // The current top is hidden in its own transaction before the new one is added;
        // removeFragment later re-shows it.
        if (fragment.coversPrevious()) {
            hideTopFragment();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        fragment.setTabPosition(position);

        // Position 0 also sets pop animations, 1 slides up, 2 fades; other positions add without a
        // custom animation.
        switch (position) {
            case 0:
                transaction.setCustomAnimations(R.anim.stack_enter_move, R.anim.stack_enter_move,
                        R.anim.pop_enter_alpha, R.anim.pop_exit_scale_alpha);
                break;
            case 1:
                transaction.setCustomAnimations(R.anim.stack_enter_move_up, R.anim.stack_enter_move_up);
                break;
            case 2:
                transaction.setCustomAnimations(R.anim.stack_enter_alpha, R.anim.stack_enter_alpha,
                        R.anim.stack_exit_alpha, R.anim.stack_exit_alpha);
        }

        transaction.add(containerId, fragment, fragment.getScreenName());

        // commitNowAllowingStateLoss runs the transaction synchronously, so the runnable has run
        // by the time this method returns.
        transaction.runOnCommit(new Runnable() {
            @Override
            public void run() {
                fragment.onViewReady();
                if (callback != null) {
                    callback.run();
                }
            }
        });
        transaction.commitNowAllowingStateLoss();

    }

    /**
     * Returns the last fragment in the manager's list when it is a KitFragment; unlike
     * findTopFragment it does not skip root screens, so it can return the main screen.
     */
    public KitFragment getTopFragment() {
        if (isUnavailable()) {
            return null;
        }
        List<Fragment> fragments = fragmentManager.getFragments();

        if (fragments.size() == 0) return null;

        Fragment fragment = fragments.get(fragments.size() - 1);

        if (fragment instanceof KitFragment) {
            return (KitFragment) fragment;
        } else {
            return null;
        }
    }

    /**
     * Replaces the whole container with a new QuizMainFragment tagged "QUIZ_MAIN_VIEW", dropping
     * the video fragment, and fades the background in on commit.
     */
    public void showQuizMain(boolean animate) {
        try {
            QuizUtils.noop("showQuizMain()");

            if (isUnavailable()) {
                return;
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (videoFragment != null) {
                transaction.remove(videoFragment);
            }

            if (animate) {
                transaction.setCustomAnimations(R.anim.pop_enter_scale_alpha, R.anim.pop_enter_scale_alpha);
            }

            transaction.replace(containerId, new QuizMainFragment(), "QUIZ_MAIN_VIEW");

            transaction.runOnCommit(new Runnable() {
                @Override
                public void run() {
                    updateMainMenu(true);
                }
            });
            // commitNow, unlike the other transactions here, throws if state was already saved;
            // the surrounding catch prints and swallows that and any other failure.
            transaction.commitNow();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the container with the tutorial and fades the background out; it does not check
     * isUnavailable, so it relies on init having run.
     */
    private void showTutorial() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (videoFragment != null) {
            transaction.remove(videoFragment);
        }

        transaction.replace(containerId, new TutorialFragment(), TutorialFragment.FRAGMENT_TAG);

        transaction.runOnCommit(new Runnable() {
            @Override
            public void run() {
                updateMainMenu(false);
            }
        });

        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Casts the stored activity to MainActivity, so the host passed to init must be that class for
     * the fade to run.
     */
    private void updateMainMenu(boolean show) {
        if (show) {
            ((MainActivity) activity).getBackgroundView().fadeIn();
        }
        else {
            ((MainActivity) activity).getBackgroundView().fadeOut();
        }
    }

    /**
     * True when the screen is paused or the host is missing or destroyed; callers treat true as a
     * reason to do nothing.
     */
    private boolean isUnavailable() {
        return !resumed || activity == null || fragmentManager == null || activity.isDestroyed();
    }

    private AlertDialogWrapper captchaDialog = null;

    /**
     * Shows a captcha dialog whose answer or cancellation is reported back through the
     * CaptchaModel.
     */
    public void showCaptcha(final CaptchaModel captcha) {
        if (isUnavailable())
            return;

        // Any dialog left from an earlier captcha is dismissed first, so only one is open at a
        // time.
        dismissCaptcha();

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.captcha_layout, null, false);

        final EditText editText = (EditText) view.findViewById(R.id.captcha_key);

        final ImageView button = (ImageView) view.findViewById(R.id.captcha_button);
        button.setImageDrawable(new TintedDrawable(R.drawable.ic_notification_check, Color.parseColor("#C4C4C4")));
        button.setBackgroundDrawable(new TintedDrawable(R.drawable.bg_white_oval, Color.parseColor("#F6F6F6")));
        // Clicking with empty text does nothing; otherwise the typed text becomes the captcha's
        // result key.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = String.valueOf(editText.getText());

                if (TextUtils.isEmpty(result)) return;

                captcha.setResultKey(result);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirm button uses its active tints only while the field holds at least one
                // character, and the inactive tints when it is empty.
                final boolean active = s.length() > 0;

                button.setImageDrawable(new TintedDrawable(R.drawable.ic_notification_check, Color.parseColor(active ? "#000000" : "#C4C4C4")));
                button.setBackgroundDrawable(new TintedDrawable(R.drawable.bg_white_oval, Color.parseColor(active ? "#FFE04C" : "#F6F6F6")));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send or done action submits the current text directly and
                // consumes the event; other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    captcha.setResultKey(String.valueOf(editText.getText()));
                    return true;
                }
                return false;
            }
        });

        CleverImage imageView = (CleverImage) view.findViewById(R.id.captcha_image);
        // The captcha image is loaded without the disk cache, so each captcha image is fetched
        // anew.
        imageView.loadWithoutDiskCache(captcha.getCaptchaImg());

        AlertDialogWrapper.DialogBuilder builder = new AlertDialogWrapper.DialogBuilder(activity);
        builder.enableDimBackground();
        builder.setCustomView(view);
        // Cancelling the dialog reports the captcha as skipped instead of answered.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                captcha.skip();
            }
        });

        captchaDialog = builder.create();
        // Focus and the keyboard are requested in a posted runnable once the dialog is visible,
        // and the window is set to keep the soft input shown.
        captchaDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Live.post(new Runnable() {
                    @Override
                    public void run() {
                        editText.requestFocus();
                        KeyboardUtils.showKeyboard(editText);
                    }
                });
                if (captchaDialog != null) {
                    Window window = captchaDialog.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        captchaDialog.show();
        // The window is read after show() and moved to the top of the screen, offset 72 dp down.
        Window window = captchaDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP;
        params.y = QuizUtils.dpToPx(72.0f);
        window.setAttributes(params);
    }

    /**
     * Does nothing while unavailable, so a dialog opened before a pause stays referenced until a
     * later call.
     */
    public void dismissCaptcha() {
        if (isUnavailable()) return;
        if (captchaDialog != null) {
            captchaDialog.dismiss();
            captchaDialog = null;
        }
    }

    private static volatile SceneService instance;

    /**
     * Double-checked lazy singleton: the volatile field is read once into a local, and the lock is
     * taken only while it is still null, so exactly one instance is created.
     */
    public static SceneService getInstance() {

        SceneService instance = SceneService.instance;
        if (instance == null) {
            synchronized (SceneService.class) {
                instance = SceneService.instance;
                if (instance == null) {
                    SceneService.instance = instance = new SceneService();
                }
            }
        }

        return instance;
    }
}
