/*
 * Hosts the app's fragment screens in one window and routes app-wide signals into them. onCreate
 * inflates the layout, registers for EventDispatcher types 1, 3, 6 and 13 and for ToastEvent on
 * the EventBus, then handles the launch intent; onDestroy releases those same registrations.
 * Navigation lives in the SceneService singleton, which onResumeFragments re-binds to the fragment
 * manager on every resume and starts only on a fresh first resume. Intents from launch or
 * onNewIntent are dispatched by action to invites, battles or battle history, and a "type" extra
 * re-arms the first-start path so a coin shop page can open. Local message broadcasts received
 * while started show a banner that hides itself after four seconds.
 */
package com.vk.quiz;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.quiz.activities.invites.InviteFriendsActivity;
import com.vk.quiz.api.EventBus;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.bump.BumpFragment;
import com.vk.quiz.fragments.quizmain.QuizMainFragment;
import com.vk.quiz.fragments.quizmain.background.QuizBackgroundView;
import com.vk.quiz.fragments.tutorial.TutorialFragment;
import com.vk.quiz.fragments.video.VideoViewFragment;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.ViewTreeWalker;
import com.vk.quiz.helpers.location.LocationController;
import com.vk.quiz.widgets.AlertDialogWrapper;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.ZenlyLayout;
import com.vk.quiz.widgets.notificators.CoinsNotificator;
import com.vk.sdk.VKSdk;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import kit.KitFragment;

import models.CoinGiftModel;
import models.events.ToastEvent;

import net.hockeyapp.android.UpdateManager;

import ui.battle.history.BattleHistoryFragment;

public class MainActivity extends AppCompatActivity implements EventDispatcher.EventListener {

    /**
     * True until the end of the first onResumeFragments after creation, and set again by
     * handleIntent when an intent carries a "type" extra; it gates start() and the shop link.
     */
    private boolean firstStart;
    /**
     * Bundle passed to onCreate; a non-null value means the activity was restored, which keeps
     * onResumeFragments from calling start().
     */
    private Bundle savedState;
    private QuizBackgroundView backgroundView;
    private FrameLayout topLayout;
    private ZenlyLayout mainLayout;

    /**
     * Singleton navigator, re-bound to this activity's fragment manager in onResumeFragments.
     */
    SceneService quizNavigator = SceneService.getInstance();
    /**
     * EventBus singleton, used here only for the ToastEvent subscription.
     */
    EventBus appSettings = EventBus.getInstance();
    /**
     * Last toast shown from a ToastEvent, kept so the next event and onDestroy can cancel it.
     */
    private Toast toast;
    private Disposable subscription;
    private Disposable toastSubscription;

    private void showDialog(String title, String message, String imageId) {
        AlertDialogWrapper.DialogBuilder builder = new AlertDialogWrapper.DialogBuilder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setTag(imageId)
                .setPositiveButton("OK")
                .show();
    }

    /**
     * The coin banner is hidden while the see view is shown unless canBeShown is true, so
     * can_be_shown=true still shows it during the see view.
     */
    private void showNotification(String text, int prize, boolean canBeShown) {
        if (!quizNavigator.isSeeViewShown() || canBeShown) {
            new CoinsNotificator(this).showCoins(text, prize);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This is a workaround for BUG-19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    public ZenlyLayout getMainLayout() {
        return mainLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These run before setContentView and super.onCreate, so the location controller and
        // animator scale are set before any restored fragment is created.
        LocationController.createController(this);
        QuizUtils.restoreAnimatorScale(this);

        DebugLog.info(getClass().getName(), "onCreate");

        setContentView(R.layout.activity_main);
        mainLayout = (ZenlyLayout) findViewById(R.id.main_activity_layout);

        // onEvent handles exactly these four types, and onDestroy removes the same four.
        EventDispatcher.getInstance().addListener(this, 1);
        EventDispatcher.getInstance().addListener(this, 3);
        EventDispatcher.getInstance().addListener(this, 6);
        EventDispatcher.getInstance().addListener(this, 13);
        topLayout = (FrameLayout) findViewById(R.id.mainActivityTop);

        // Called after the layout is set, so the container views already exist when super.onCreate
        // restores fragments.
        super.onCreate(savedInstanceState);

        QuizUtils.updateScreenMetrics(Live.appContext, getResources().getConfiguration());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                    null,
                    null,
                    ContextCompat.getColor(this, R.color.colorAccent)
            );

            setTaskDescription(taskDescription);
        }

        // Translucent bars are requested only on KitKat or newer and when the default scale
        // truncates to at least 1. For example, a scale of 0.75 truncates to 0, and no flags are
        // added.
        if ((int)QuizUtils.getDefaultScale(this) > 0) {
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        backgroundView = (QuizBackgroundView)findViewById(R.id.quiz_background);
        notificationView = findViewById(R.id.top_notification);
        notificationText = (TextView)findViewById(R.id.top_notification_text);
        notificationText.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));

        // The consumer may run on any thread, so the toast work is posted to the main looper.
        // Cancelling the previous toast first keeps at most one on screen, and the newest message
        // wins.
        toastSubscription = appSettings.subscribe(ToastEvent.class, new Consumer<ToastEvent>() {
            @Override
            public void accept(final ToastEvent event) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                        toast = Toast.makeText(MainActivity.this, event.getMessage(), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            }
        });


        // Insets reaching the top container are re-dispatched to every descendant that sets
        // fitsSystemWindows and then returned unconsumed, so each such nested view gets the same
        // insets.
        android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(topLayout, new android.support.v4.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, final WindowInsetsCompat insets) {
                ViewTreeWalker.create(new ViewTreeWalker.ViewVisitor() {
                    @SuppressLint("NewApi")
                    @Override
                    public void visit(View view) {
                        if (view != null && view.getFitsSystemWindows()) {
                            android.support.v4.view.ViewCompat.dispatchApplyWindowInsets(view, insets);
                        }
                    }
                }).visitAll(topLayout);

                return insets;
            }
        });

        savedState = savedInstanceState;

        quizNavigator.applyTransparentBars();

        firstStart = true;

        onInitComplete();

        Intent intent = getIntent();
        // The launch intent goes through the same handler as onNewIntent, so a cold start and a
        // relaunch take the same route.
        handleIntent(intent);

        // The invite shortcut is added only while a VK session is logged in.
        if (VKSdk.isLoggedIn()) {
            QuizUtils.addInviteShortcut(this);
        }

    }

    /**
     * Created during construction on the main thread, so the banner's hide task runs there.
     */
    Handler handler = new Handler();
    /**
     * Pending hide task, or null once it has run; kept so a newer message can cancel it.
     */
    Runnable hideNotificationTask;
    private View notificationView;
    private TextView notificationText;

    /**
     * The navigator is re-initialised with the current fragment manager on every resume. start()
     * runs only on the first resume of an instance that was not restored from saved state, and
     * only when handleTranslationIntent returns false.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        quizNavigator.init(this, getSupportFragmentManager(), R.id.mainActivityTop, topLayout);

        quizNavigator.cancelDebounce();

        Intent intent = getIntent();
        if (handleTranslationIntent(intent) == true) {
            DebugLog.info(getClass().getName(), "iooasaf directPath = true");
        }
        else {
            DebugLog.info(getClass().getName(), "iooasaf directPath != true"
                    + " savedInstanceState=" + savedState
                    + " firstTimeStart=" + firstStart);
            if (savedState == null &&
                    firstStart == true) {
                QuizUtils.noop("MainActivity.onResumeFragments() handleStart()");
                quizNavigator.start();
            }
        }

        if (firstStart && intent != null && intent.getExtras() != null) {
            final String type = intent.getExtras().getString("type");
            if (type != null) {
                // Posted so the shop page opens after this resume pass finishes. "sq_store" opens
                // page 0, "sq_actions" opens page 1, and any other type is ignored.
                new android.os.Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (type.equals("sq_store")) {
                            ui.shop.CoinShopFragment.Companion.openPage(0);
                        } else if (type.equals("sq_actions")) {
                            ui.shop.CoinShopFragment.Companion.openPage(1);
                        }
                    }
                });
            }
        }
        // Cleared here so later resumes skip start() and the shop link. handleIntent sets it back
        // to true when a new intent carries a "type" extra.
        firstStart = false;
    }

    public void setStatusBarVisible(boolean visible) {
        QuizUtils.setFullscreenFlag(visible, getWindow());
    }

    private void onInitComplete() {
    }

    /**
     * Acts only for a logged-in user, and not on the first resume of a task launched from recents.
     * It then cancels the notification whose id is in NOTIFICATION_ID (-1 when absent) and reads
     * the command parameter from the data URI. It returns false when the URI, its query or the
     * command is missing.
     */
    private boolean handleTranslationIntent(Intent translateFromIntent) {

        DebugLog.info(getClass().getName(), "moobbvv handleTranslationIntent intent=" + translateFromIntent);
        if (!quizNavigator.isLoggedIn()) return false;

        // Flags come from getIntent() rather than the parameter; onResumeFragments passes
        // getIntent(), so both are the same intent.
        boolean fromBackStack = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (fromBackStack && firstStart) {
            DebugLog.info(getClass().getName(), "iooasaf FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY OK");
            return false;
        }

        NotificationManager mNotifyMgr = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        int id = translateFromIntent.getIntExtra("NOTIFICATION_ID", -1);
        DebugLog.info(getClass().getName(), "moobbvv handleTranslationIntent intent id=" + id);

        mNotifyMgr.cancel(id);

        Uri uri = translateFromIntent.getData();
        if (uri == null) {
            return false;
        }

        String query = uri.getQuery();
        if (query == null) {
            return false;
        }
        DebugLog.info(getClass().getName(), "moobbvv uri.getQuery()=" + uri.getQuery());

        String command = uri.getQueryParameter("command");
        DebugLog.info(getClass().getName(), "moobbvv command=" + command);
        if (command == null) {
            return false;
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.info(getClass().getName(), "moobbvv onNewIntent intent=" + intent);

        // setIntent makes this the intent that onResumeFragments reads on the resume that follows.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A "type" extra re-arms firstStart so the next onResumeFragments opens the shop page;
        // when the activity was not restored, it also lets start() run again.
        if (intent.getExtras() != null && intent.getExtras().containsKey("type")){
            firstStart=true;

        }
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)){

            if (action.equals("com.vk.quiz.INVITE_FRIENDS")) {
                Intent inviteSource = new Intent(this, InviteFriendsActivity.class);
                startActivity(inviteSource);
            } else if (action.equals("com.vk.quiz.notifications.battle.play") || action.equals("GOTO_BATTLE_NOTIFICATIONS")) {
                // A missing game_id reads as 0.
                long gameId = intent.getLongExtra("game_id", 0);

                app.storage.BattleStartGameHelper starter = new app.storage.BattleStartGameHelper(this, gameId);
                starter.loadIncomingBattle();
            } else if (action.equals("GOTO_BATTLE_HISTORY")) {
                // Battle history is not opened over a running game, a battle result or the game
                // loader screen.
                if (quizNavigator.isGameViewShown() || quizNavigator.isBattleResultShown() || quizNavigator.isGameLoaderShown()) {
                    return;
                }

                // When the main quiz screen is not showing, the history call runs one second later
                // on the main thread through Live.postDelayed.
                if (!quizNavigator.isQuizMainShown()) {
                    Live.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BattleHistoryFragment.Companion.newInstance(false);
                        }
                    }, 1000);
                } else {
                    BattleHistoryFragment.Companion.newInstance(false);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Mirrors the started state into SceneService; onStop sets it back to false.
        SceneService.getInstance().setResumed(true);

        QuizUtils.noop("MainActivity onStart");
        // Registered here and removed in onStop, so message broadcasts reach this activity only
        // while it is started.
        LocalBroadcastManager.getInstance(this).registerReceiver((messageReceiver),
                new IntentFilter("com.vk.quiz.action")
        );

    }

    @Override
    protected void onStop() {
        super.onStop();

        SceneService.getInstance().setResumed(false);

        if (mainLayout != null) {
            mainLayout.stop();
        }
        QuizUtils.noop("MainActivity onStop");

        KeyValueStore.getInstance().put("need_reload_main", true);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    private void notifyFragmentsResumed() {
        // Calls onViewReady on every KitFragment in the fragment manager on each resume;
        // instanceof is false for null entries, so those are skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof KitFragment) {
                ((KitFragment) fragment).onViewReady();
            }
        }
    }

    @Override
    public void onResume() {
        DebugLog.info(getClass().getName(), "onResume");

        super.onResume();

        notifyFragmentsResumed();
        if (mainLayout != null) {
            // Paired with mainLayout.stop() in onStop.
            mainLayout.start();
        }
    }

    @Override
    public void onPause() {
        QuizUtils.noop("MainActivity.onPause()");

        DebugLog.info(getClass().getName(), "onPause");
        super.onPause();
        stopUpdateChecks();
        if (quizNavigator != null) {
            quizNavigator.onPause();
        }

        // Passes false straight to the background view's stopListening; startBackgroundAnimation
        // resumes it through startListening.
        setBackgroundAnimating(false);
    }

    @Override
    protected void onDestroy() {
        DebugLog.info(getClass().getName(), "myasd ccc  isFinishing()=" + isFinishing());

        super.onDestroy();

        isFinishing();

        // Releases what onCreate set up: the current toast, the Rx subscriptions and the four
        // EventDispatcher registrations.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }

        if (toastSubscription != null) {
            toastSubscription.dispose();
            toastSubscription = null;
        }

        stopUpdateChecks();

        EventDispatcher.getInstance().removeListener(this, 1);
        EventDispatcher.getInstance().removeListener(this, 3);
        EventDispatcher.getInstance().removeListener(this, 6);
        EventDispatcher.getInstance().removeListener(this, 13);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.info(getClass().getName(), "mewaadp onActivityResult resultCode=" + resultCode + " data=" + data);
        // Results go to the tutorial fragment, found by its tag, before the default dispatch runs;
        // without that fragment only the default dispatch happens.
        Fragment f = getSupportFragmentManager().findFragmentByTag(TutorialFragment.FRAGMENT_TAG);

        DebugLog.info(getClass().getName(), "mewaadp fragment =" + f);
        if (f != null) {
            DebugLog.info(getClass().getName(), "mewaadp fragment onActivityResult");
            f.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        DebugLog.info(getClass().getName(), "Backk onBackPressed");
        KitFragment topFragment = quizNavigator.getTopFragment();
        // The video screen is added over SEE_VIEW as part of the live game, so back goes to the game screen.
        if (topFragment instanceof VideoViewFragment) {
            topFragment = (KitFragment) getSupportFragmentManager().findFragmentByTag("SEE_VIEW");
        }

        // Back finishes the activity when there is no top fragment or when the tutorial or main
        // quiz screen is on top. It also finishes when the video screen is on top and no SEE_VIEW
        // fragment is found, since topFragment is then null. A modal top fragment makes back do
        // nothing here.
        if (topFragment != null &&
                !(topFragment instanceof TutorialFragment) &&
                !(topFragment instanceof QuizMainFragment)) {
            // Pop the topmost fragment unless it handles back itself
            if (!topFragment.isModal()) {
                QuizUtils.noop("MainActivity.onBackPressed()");
                quizNavigator.removeFragment(topFragment);
            }
        }
        else {
            super.finish();
        }
    }

    private void stopUpdateChecks() {
        UpdateManager.unregister();
    }

    /**
     * Handles only the message command by showing its text in the top banner; other commands on
     * the same action, such as the long-poll reinit, are ignored here.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getStringExtra("action");

            if (action.equals("com.vk.quiz.action.message")) {
                String message = intent.getStringExtra("text");

                showTopNotification(message);
            }
        }
    };

    public void setBackgroundAnimating(boolean enabled) {
        if (backgroundView != null) {
            // The flag goes straight to stopListening; onPause passes false.
            backgroundView.stopListening(enabled);
        }
    }

    public void startBackgroundAnimation() {
        if (backgroundView != null) {
            backgroundView.startListening();
        }
    }

    public QuizBackgroundView getBackgroundView() {

        return backgroundView;

    }

    /**
     * Each message replaces the text and restarts the 4000 ms hide timer, so the banner stays up
     * four seconds after the latest message. For example, messages at 0 s and 3 s hide the banner
     * at 7 s.
     */
    public void showTopNotification(String text) {

        notificationText.setText(text);
        notificationView.setVisibility(View.VISIBLE);

        if (hideNotificationTask != null) {
            handler.removeCallbacks(hideNotificationTask);
        }
        hideNotificationTask = new Runnable() {
            @Override
            public void run() {
                notificationView.setVisibility(View.GONE);
                hideNotificationTask = null;
            }
        };
        handler.postDelayed(hideNotificationTask, 4000);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CleverImage.trimMemory(level);
    }

    @Override
    public void onEvent(int type, Object... params) {
        if (type == 1) {
            // Type 1 shows the bump screen only when the see view is not up and the first
            // parameter is a non-empty list; the whole params array is passed on.
            if(quizNavigator != null && !quizNavigator.isSeeViewShown() && ((ArrayList) params[0]).size() > 0) {
                BumpFragment.show(params);
            }
        } else if (type == 3) {
        } else if (type == 6) {
            CoinGiftModel coinGiftModel = (CoinGiftModel) params[0];
            if (coinGiftModel != null) {
                // Gift id 50 is held back while the see view is shown, and any other id always
                // gets its dialog. For example, id 50 during the see view shows nothing, while id
                // 7 shows the dialog.
                if (coinGiftModel.getId() != 50 || (coinGiftModel.getId() == 50 && !quizNavigator.isSeeViewShown())) {
                    showDialog(coinGiftModel.getName(), coinGiftModel.getConfirmText(), coinGiftModel.getImage());
                }
            }
        } else if (type == 13) {
            // Type 13 carries a Bundle. A missing prize reads as 0 and a missing can_be_shown as
            // true, so by default the banner shows even over the see view.
            Bundle bundle = (Bundle) params[0];
            showNotification(bundle.getString("text"), bundle.getInt("prize", 0), bundle.getBoolean("can_be_shown", true));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        QuizUtils.noop("MainActivity.onConfigurationChanged()");
    }
}
