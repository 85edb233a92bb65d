/*
 * Runs the player's screen for a live quiz round. A presenter created in onViewCreated pushes
 * questions, results, winners, friends' answers and viewer counts into the view methods. Those
 * methods animate the question card, run the answer countdown, send the chosen answer and react to
 * a right or wrong answer. Game state (lives, coins, still in play or answering for coins, chosen
 * answer) sits in fields that applyGameInfo fills from the GiftManager cache or from
 * QuizRepository.loadQuizInfo. Local broadcasts, EventDispatcher events 9 and 13, KeyValueStore
 * flags and a JSON snapshot in PreferenceCache keep other screens and later restarts in step.
 */
package com.vk.quiz.fragments.questions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosphere.fadingedgelayout.FadingEdgeLayout;
import com.google.gson.Gson;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.invite.InviteFriendsFragment;
import com.vk.quiz.fragments.questions.views.Counter;
import com.vk.quiz.fragments.questions.views.Leaderboard;
import com.vk.quiz.fragments.questions.views.Popup;
import com.vk.quiz.fragments.questions.views.QuestionButton;
import com.vk.quiz.fragments.questions.views.WordsAnimatedTextView;
import com.vk.quiz.helpers.CoinActionTracker;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.GameNotifier;
import com.vk.quiz.helpers.HashCalculator;
import com.vk.quiz.helpers.HtmlFormatter;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.ReactiveVkRequest;
import com.vk.quiz.helpers.SoundPlayer;
import com.vk.quiz.helpers.StatTracker;
import com.vk.quiz.helpers.TextCache;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.widgets.AlertDialogWrapper;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.ProgressButton;
import com.vk.quiz.widgets.notificators.stikes.StrikeNotificator;
import com.vk.quiz.widgets.notificators.stikes.StrikeNotificatorWithTomorrow;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import kit.KitFragment;
import models.CoinGiftModel;
import models.DailyRewardModel;
import models.QuizGameInfoModel;
import models.SQFriend;
import models.TranslationEventModel;
import models.UserModel;
import models.viewstates.StateController;
import ui.strike.StrikeFragment;

/**
 * Вью вопроса
 */
public class QuestionFragment extends KitFragment implements View.OnClickListener, QuestionContract.View2, Counter.CountdownListener,
        QuestionButton.QuestionButtonListener, EventDispatcher.EventListener {
    /**
     * Screen identifier that getScreenName returns.
     */
    public static String viewName = "QUESTION_VIEW";

    /**
     * Singletons read when the fragment is constructed. gameRepository holds the cached game info
     * and the coin gifts looked up by id (1 and 50 here). userRepository fetches fresh quiz info.
     * gameStore is only told when the game is not started.
     */
    GiftManager gameRepository = GiftManager.QuizGameInfoFactory.getInstance();
    QuizRepository userRepository = QuizRepository.getInstance();
    SceneService gameStore = SceneService.getInstance();
    /**
     * Latest game info, from the cache or from loadGame. updateButtons, updateHelpButton and
     * showFriendsHelpDialog read it directly, so it has to be set first; createContentView does
     * that through loadAndApplyGame before any of them can run.
     */
    private QuizGameInfoModel gameInfo;                                 // Копия с информацией об игре

    /**
     * -1 means no answer chosen; 0, 1 and 2 are the answer button indexes. showQuestionResult
     * compares it with getCorrectAnswerId. It can be restored from the server's last answer or
     * from the saved JSON snapshot.
     */
    private int selectedAnswer = -1;                                    // Идентификатор нажатого ответа
    /**
     * Id of the question on screen. showQuestion returns early when an event repeats this id, and
     * sendAnswer and the tracking calls send it with the answer.
     */
    private int questionId = -1;                                        // Идентификатор текущего вопроса

    /**
     * Mirrors the balance shown in cloversBalance; updateHelpButton compares it with the
     * friends-help price.
     */
    private int coins = 0;                                              // Пользовательский счет

    /**
     * onWrongClick only shows the time-up popup while this is 2, the phase in which answers can be
     * picked.
     */
    private int phase = -1;                                             // 1 - показаны ответы, 2 - показан вопрос
    /**
     * Set only through setGameState. Value 2 gives the question a Clevers caption, makes
     * sendAnswer add coins_answer, hides the heart button and turns off the life offers.
     */
    private int gameState = 1;                                          // 1 - игрок в игре, 2 - игра на клеверы

    /**
     * startCountdown sets it and returns early while it is true. stopTimer clears it. loadGame
     * skips the network call while it and gameLoaded are both true.
     */
    private boolean timerRunning = false;                               // Определяет активность таймера подсчета ответов

    /**
     * True once a life was used, once the use-life dialog was cancelled, or when the server
     * reports getLivesUsed() > 0. When true, tryUseLife offers nothing and the heart button stays
     * hidden.
     */
    private boolean usedLife = false;                 // Использовал ли пользователь жизнь в игре
    private boolean noLives = false;                                    // Вопрос пришел без возможности использовать жизнь
    /**
     * Server flag set through setInGame: 1 keeps gameState 1, 0 maps to gameState 2.
     */
    private int inGame = 1;                                             // Не выбил ли сервер игрока (1 - еще в игре, 0 - выбит)

    /**
     * When this is 0 or less, the question label uses the question_number_unknown form without a
     * total.
     */
    private int questionsCount = 12;                                    // Количество вопросов в игре
    private int livesCount;                                             // Количество жизней

    /**
     * Set by loadGame's result. It is reset to false after a purchase so the next loadGame is not
     * skipped during a countdown.
     */
    private boolean gameLoaded = false;                                 // Флаг загрузки информации о текущей игре

    /**
     * True before the first question. While it is true and the player is still in play, the invite
     * and bonus buttons stay visible.
     */
    private boolean noQuestions = true;                                 // Флаг отсутствия вопросов
    /**
     * Number of friends-help uses the player owns. At 0, useFriendsHelp asks the server to buy one
     * (buy=1).
     */
    private int friendsHelpCount;

    // Диалог жизни
    private AlertDialogWrapper useLifeDialog;                            // Диалог жизни

    // Диалоги игрока
    private AlertDialogWrapper currentDialog;

    private QuestionContract.Presenter presenter;
    private String sessionId;

    private Gson gson = new Gson();

    /**
     * Only removed from the handler in onDestroy.
     */
    private Runnable removeRunnable;

    private BonusListener bonusListener;

    // Views
    private FadingEdgeLayout rootLayout;

    private View contentLayout;                       // Вопрос и ответы
    private WordsAnimatedTextView questionText;       // Заголовок и текст вопроса
    private QuestionButton answerButton1;             // Кнопка ответа 1
    private QuestionButton answerButton2;             // Кнопка ответа 2
    private QuestionButton answerButton3;             // Кнопка ответа 3
    private CleverButton helpButton;                      // Кнопка помощи друзей
    private Counter counter;                              // Счетчик
    private Popup popup;                                  // Тост
    private Leaderboard leaderboard;                      // Победители
    private View spectLayout;                         // Счетчик вьюеров
    private View inviteButton;
    private View bonusesButton;
    private View heartButton;
    private View peopleButton;
    private TextView cloversBalance;
    private TextView spectatorsView;                  // Счетчик вьюеров
    private View cleversLayout;
    private View dialogView;
    private View loserBlock;
    private Vibrator vibrator;

    /**
     * Created in createContentView and set to null in onDestroy. It posts the hide timer, the
     * leaderboard hide and the loser-block exit.
     */
    private Handler handler;

    /**
     * Friends-help gift (id 50), cached the first time getBonusGift finds one.
     */
    private CoinGiftModel bonusGift;
    /**
     * startCountdown sets it to 10; after that onTick overwrites it with each second the counter
     * reports, so it drops to 0 and below when time runs out.
     */
    private long timeLeft;                               // Оставшееся время на ответ

    /**
     * Rereads the cached game info, so livesCount and the balance come from the repository rather
     * than from any value passed in, and then updates the buttons.
     */
    private void refreshLives() {
        gameInfo = gameRepository.getGameInfo();
        livesCount = gameInfo.getLivesCount();
        setCoins(gameInfo.getCoinsCount());
        updateButtons();
    }

    public void setBonusListener(BonusListener listener) {
        this.bonusListener = listener;
    }

    /**
     * Диалог использования помощи друзей
     */
    private void showFriendsHelpDialog(final CoinGiftModel bonusGift) {
        // Once friends help is used in this game, the dialog is not offered again.
        if (gameInfo.getFriendsHelpUsed()) {
            return;
        }

        // The gift supplies the title, text and image tag. Its single button spends or buys a use
        // through useFriendsHelp.
        new AlertDialogWrapper.DialogBuilder(getActivity())
                .setTitle(bonusGift.getName())
                .setMessage(bonusGift.getDescription())
                .setTag(bonusGift.getImage())
                .setNeutralButton(R.string.use, new AlertDialogWrapper.ButtonCallback() {
                    @Override
                    public void onResult(int id) {
                        useFriendsHelp();
                    }
                })
                .show();
    }

    /**
     * Publishes two flags to KeyValueStore, then sends the liveingame action so listeners can
     * reread them. bonusToLive needs all four: still in game, not the last question, gameState 1,
     * and no life used yet. For example, after the use-life dialog is cancelled, gameState is 2,
     * so the flag becomes false.
     */
    private void notifyLiveState() {
        boolean bonusToLive = inGame == 1 &&
                !lastQuestion &&
                (gameState == 1 && !usedLife); //В интерфейсе видна возможность купить жизнь

        KeyValueStore.getInstance().put("can_buy_bonus_live", bonusToLive);

        // Помощь друзей доступна только если еще не использована
        boolean bonusFriends = !gameInfo.getFriendsHelpUsed();
        KeyValueStore.getInstance().put("can_buy_friend_bonus", bonusFriends);

        // Uses the application context rather than getActivity(), so the broadcast does not depend
        // on the fragment being attached.
        Intent intent = new Intent("com.vk.quiz.action");
        intent.putExtra("action", "com.vk.quiz.action.liveingame");
        LocalBroadcastManager.getInstance(Live.appContext).sendBroadcast(intent);
    }

    /**
     * Every state change goes through here so that the published flags always match gameState.
     */
    private void setGameState(int state) {
        gameState = state;
        notifyLiveState();
    }

    /**
     * buyAndUse is captured before the request because onComplete decrements friendsHelpCount.
     * With 0 owned, the request carries buy=1.
     */
    private void useFriendsHelp() {
        final boolean buyAndUse = friendsHelpCount == 0;

        ReactiveVkRequest request = new ReactiveVkRequest("execute.useFriendsHelp");
        if (buyAndUse) {
            request.addParameter("buy", 1);
        }

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                // A failed request is only logged; counts, buttons and gameInfo stay as they were.
                DebugLog.info("", "Use friends help error " + error.errorMessage);
                QuizUtils.noop("Use friends help error=" + (error.apiError == null ? "unknown" :
                        (error.apiError.errorCode + error.apiError.errorReason + " " + error.apiError.errorMessage)));
            }

            @Override
            public void onComplete(VKResponse response) {
                // Updates local state only while game info exists. Both the repository copy and
                // gameInfo are marked used, so getFriendsHelpUsed is true for the later
                // updateButtons and notifyLiveState calls. After a purchase, 0 becomes -1 here
                // until loadGame replaces the count with the server's value.
                if (gameInfo != null) {
                    --friendsHelpCount;
                    QuizUtils.noop("Friends help used");
                    updateButtons();
                    gameRepository.useFriendsHelp();
                    gameInfo = gameRepository.getGameInfo();
                }

                // Tells EventDispatcher listeners registered for event 8.
                EventDispatcher.getInstance().dispatch(8);
                notifyLiveState();
                updateButtons();

                // Если помощь была куплена - перезагружаем информацию об игре
                if (buyAndUse) {
                    // Clears gameLoaded so loadGame is not skipped during a running countdown, and
                    // the server's balance and counts replace the local ones.
                    gameLoaded = false;
                    loadGame();
                }

                super.onComplete(response);
            }
        });
    }

    /**
     * Needs cloversBalance, so it can only run after createContentView.
     */
    private void setCoins(int coins) {
        this.coins = coins;
        cloversBalance.setText(QuizUtils.formatNumber(coins));
    }

    /**
     * Informational dialog for the heart and people buttons. A null gift shows nothing, and any
     * open currentDialog is closed first so only one is tracked.
     */
    private void showBonusDialog(CoinGiftModel coinGift) {
        if (coinGift == null) {
            return;
        }

        dismissDialog();
        currentDialog = new AlertDialogWrapper.DialogBuilder(getContext())
                .setTitle(String.format(getString(R.string.you_have_bonus), coinGift.getName().toLowerCase()))
                .setMessage(coinGift.getDescription())
                .setNeutralButton("OK")
                .setTag(coinGift.getImage())
                .create();
        currentDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Cross-fades the pre-game buttons against the coin balance. With alpha 0.25 the invite and
     * bonus buttons sit at 0.75 and the clover block at 0.25.
     */
    public void setCrossfade(float alpha) {
        bonusesButton.setAlpha(1 - alpha);
        inviteButton.setAlpha(1 - alpha);
        cleversLayout.setAlpha(alpha);
    }

    /**
     * Synchronous variant of loadGame that reads only the repository cache.
     */
    private void loadAndApplyGame() {
        gameInfo = gameRepository.getGameInfo();
        applyGameInfo();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds a presenter only when setPresenter has not already supplied one. It gets the
        // sessionId set earlier through setSessionId and the saved bundle, so state saved in
        // onSaveInstanceState can be restored.
        if (presenter == null) {
            presenter = new QuestionPresenter(this, sessionId, true, savedInstanceState);
        }

        presenter.start();
    }

    private boolean lastQuestion;

    /**
     * phase becomes 2 before the duplicate check, so a repeated event for the same question still
     * marks the answering phase without rebuilding the card.
     */
    @Override
    public void showQuestion(TranslationEventModel translationEventModel) {
        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 50}, -1);
        }

        QuizUtils.noop("Question showed for question id=" + (translationEventModel.getQuestionId() + " number=" + translationEventModel.getPresentId()));
        noQuestions = false;

        phase = 2;
        if (questionId == translationEventModel.getQuestionId()) {
            QuizUtils.noop("currentQuestionId == translationEventModel.questionID");
            return;
        }

        // Tracking, the questions.new broadcast and hiding the pre-game buttons happen only once
        // per new question id.
        CoinActionTracker.getInstance().trackAction("watched_question", translationEventModel.getPresentId());

        Intent intent = new Intent("com.vk.quiz.action");
        intent.putExtra("action", "com.vk.quiz.action.questions.new");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        inviteButton.setVisibility(View.GONE);
        bonusesButton.setVisibility(View.GONE);

        popup.resetScale();
        counter.setVisibility(View.VISIBLE);

        // The selection is cleared before questionId changes, so an answer to the previous
        // question cannot carry over.
        selectedAnswer = -1;
        questionId = translationEventModel.getQuestionId();

        // With presentId 3 and questionsCount 12 the label is formatted from question_number with
        // (3, 12); with questionsCount 0 only the 3 goes into question_number_unknown.
        String questionLabel = questionsCount > 0 ?
                String.format(getString(R.string.question_number), translationEventModel.getPresentId(), questionsCount) :
                String.format(getString(R.string.question_number_unknown), translationEventModel.getPresentId());
        WordsAnimatedTextView.CaptionType type = resolveTextStyle(translationEventModel);

        // The coin image is added only for the Clevers caption, used when the player answers for
        // coins.
        if (type == WordsAnimatedTextView.CaptionType.Clevers) {
            questionText.setImage(R.drawable.coin_16, Gravity.END);
        }

        questionText.setContent(questionLabel, translationEventModel.getQuestionText(), type);
        questionText.startAnimation();

        // Buttons and friend markers are reset before the new answers are set and animated in.
        answerButton1.reset(true);
        answerButton2.reset(true);
        answerButton3.reset(true);

        answerButton1.clearFriends();
        answerButton2.clearFriends();
        answerButton3.clearFriends();

        setAnswers(translationEventModel);
        animateQuestionIn();

        updateHelpButton();

        // The countdown starts before the buttons are enabled and made clickable, so the timer is
        // running when the first tap can arrive.
        startCountdown();
        updateButtons();

        answerButton1.setEnabled(true);
        answerButton2.setEnabled(true);
        answerButton3.setEnabled(true);

        answerButton1.setIsClickable(true);
        answerButton2.setIsClickable(true);
        answerButton3.setIsClickable(true);
    }

    /**
     * Uses the keyboard height saved under keyboard_height; when none is stored, it falls back to
     * 250 dp scaled. It returns 0 when the fragment is detached.
     */
    private int getKeyboardHeight() {
        if (getActivity() == null) return 0;
        int size = PreferenceCache.getInstance().getInt("keyboard_height", 0);
        if (size == 0) {
            size = QuizUtils.dpToPxScaled(250, getContext());
        }

        return size;
    }

    /**
     * Undoes shiftContentAboveChat. The null check lets it run before the views exist.
     */
    public void resetLayout() {
        if (contentLayout == null || leaderboard == null ||
                spectLayout == null || rootLayout == null) {
            return;
        }

        contentLayout.setTranslationY(0);
        leaderboard.setTranslationY(0);
        spectLayout.setAlpha(1);
        rootLayout.setFadeSizes(0, 0, 0, 0);
    }

    /**
     * Estimates the free height above the chat as screen height minus keyboard, minimum chat view
     * and 30 dp. The content shifts up only by the amount the main layout exceeds that. For
     * example, 1920 − (700 + 150 + 90) = 980; with a main height of 1200 the content moves up 220
     * px.
     */
    public void shiftContentAboveChat() {
        if (!isAdded()) {
            return;
        }
        final Resources resources = getResources();
        int chatBoxSize = getKeyboardHeight();
        int editSize = resources.getDimensionPixelSize(R.dimen.chat_view_min_size);
        int maxSize = QuizUtils.getMainLayoutHeight(resources);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int effectiveViewHeight = metrics.heightPixels - (chatBoxSize + editSize + QuizUtils.dpToPxScaled(30, getContext()));
        int counterY = 0;
        if (effectiveViewHeight < maxSize) {
            counterY = maxSize - effectiveViewHeight;
        }
        contentLayout.setTranslationY(-counterY);
        leaderboard.setTranslationY(-counterY);
        spectLayout.setAlpha(0.2f);
        rootLayout.setFadeSizes(QuizUtils.dpToPxScaled(130, getContext()), 0, 0, 0);
    }

    // Таск автоскрытия вопроса после показа ответов
    Runnable timerRunnable;
    /**
     * Cancels a pending auto-hide. The task reference is only cleared when a handler exists, but
     * timerRunning is always cleared, which lets the next startCountdown proceed.
     */
    private void stopTimer() {
        if (timerRunnable != null) {
            if (handler != null) {
                handler.removeCallbacks(timerRunnable);
                timerRunnable = null;
            }
        }

        timerRunning = false;
        QuizUtils.noop("Stop timer");
    }

    /**
     * Schedules hiding the result card 5 s later, with any earlier hide task removed first. When
     * the flag is true it also calls showLoserBlock; showQuestionResult passes !lastQuestion.
     */
    private void startTimer(final boolean last) {
        // Сперва всегда останавливаем таймер
        stopTimer();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                hideQuestion();
                stopTimer();

                timerRunnable = null;

                if (last) {
                    showLoserBlock();
                }
            }
        };

        // postAtTime with uptimeMillis() + 5000 fires 5 s from now on the handler's thread.
        handler.postAtTime(timerRunnable, SystemClock.uptimeMillis() + 5000L);
    }

    /**
     * Ignores repeated starts while a countdown runs. Otherwise it drops the pending hide task,
     * plays the new-question sound and starts the counter at 10 seconds.
     */
    private void startCountdown() {
        if (timerRunning) {
            return;
        }

        // Сперва всегда останавливаем таймер
        stopTimer();
        timerRunning = true;

        SoundPlayer.getInstance().play(getContext(), R.raw.newquestion);

        timeLeft = 10L;
        counter.start(true);
    }

    /**
     * Cancels any running fade, such as the one from hideQuestion, before making the layout
     * visible. A cancelled animation's end callback hides the layout, so this order keeps it
     * visible.
     */
    private void animateQuestionIn() {
        contentLayout.animate().cancel();

        dialogView.setAlpha(1);
        contentLayout.setAlpha(0);
        contentLayout.setVisibility(View.VISIBLE);

        // A ViewPropertyAnimator keeps its listener across animations. Setting a new listener here
        // replaces hideQuestion's, whose end step would otherwise hide the layout again.
        contentLayout.animate()
                .alpha(1).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                contentLayout.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).setDuration(200L).start();

        animateDialogIn();
    }

    /**
     * Looks up gift 50 lazily and caches it. A null result is not cached, so the lookup repeats on
     * the next call.
     */
    private CoinGiftModel getBonusGift() {
        if (bonusGift == null) {
            bonusGift = gameRepository.getCoinGift(50);
        }
        return bonusGift;
    }

    /**
     * Slides the card up 72 dp over 600 ms. Each answer button gets a time 100 ms later than the
     * one above it, taken from the text animation length: a 2000 ms text gives 1100, 1200 and
     * 1300.
     */
    private void animateDialogIn() {
        dialogView.setTranslationY(QuizUtils.dpToPx(72));
        dialogView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).setDuration(600)
                .start();

        long duration = 500;

        long totalAnimationTime = questionText.getTotalAnimationTime();

        answerButton1.animateIn(duration, totalAnimationTime - 900);
        answerButton2.animateIn(duration, totalAnimationTime - 800);
        answerButton3.animateIn(duration, totalAnimationTime - 700);
    }

    /**
     * Offers the help button only while friends help is unused and gift 50 exists. An owned use
     * shows plain text. Otherwise the button shows the price with a coin icon, and stays hidden
     * when the balance is below that price. It fades and slides in after a 1 s delay.
     */
    private void updateHelpButton() {
        CoinGiftModel bonusGift = getBonusGift();
        if (!gameInfo.getFriendsHelpUsed() && bonusGift != null) {

            // Настроим текст и иконку для бонуса
            if (friendsHelpCount > 0) {
                helpButton.setText(R.string.use_friend_help);
                helpButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                // У нас не хватает денег
                if (coins < this.bonusGift.getPrice()) {
                    helpButton.setVisibility(View.GONE);
                    return;
                }

                helpButton.setText(String.format(getString(R.string.show_friends_answers_for), this.bonusGift.getPrice()));
                helpButton.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, ContextCompat.getDrawable(getContext(), R.drawable.coin_16), null);
            }

            helpButton.setAlpha(0);
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setTranslationY(QuizUtils.dpToPx(16));
            helpButton.animate().alpha(1)
                    .translationY(0).setInterpolator(new DecelerateInterpolator(2))
                    .setDuration(500L)
                    .setStartDelay(1000L).start();
        } else {
            helpButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the card out over 300 ms, then hides both the content and the help button in the end
     * callback.
     */
    private void hideQuestion() {
        contentLayout.animate().cancel();
        contentLayout.animate()
                .alpha(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        contentLayout.setVisibility(View.GONE);
                        helpButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .setDuration(300L).start();
        noOp();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Only stores the id; the override flag is not used. It must be called before onViewCreated
     * for the presenter to receive it.
     */
    public void setSessionId(String sessionId, boolean override) {
        this.sessionId = sessionId;
    }

    /**
     * Answer indexes 0, 1 and 2 map to buttons 1, 2 and 3, the same mapping onAnswered and
     * showFriend use.
     */
    private void setAnswers(TranslationEventModel translationEventModel) {
        answerButton1.setText(translationEventModel.getAnswer(0));
        answerButton2.setText(translationEventModel.getAnswer(1));
        answerButton3.setText(translationEventModel.getAnswer(2));
    }

    /**
     * Answering for coins takes precedence over a no-lives question. The no-lives case also sets
     * noLives, which stays true until applyGameInfo restores it from the saved snapshot.
     */
    private WordsAnimatedTextView.CaptionType resolveTextStyle(TranslationEventModel translationEventModel) {
        // Игрок выбыл и играет на клеверы
        if (gameState == 2) {
            return WordsAnimatedTextView.CaptionType.Clevers;
        }

        if (translationEventModel.isNoLives()) {
            noLives = true;
            return WordsAnimatedTextView.CaptionType.LastPlayer;
        }

        return WordsAnimatedTextView.CaptionType.Normal;
    }

    /**
     * Builds a key in the form game_<id>, used for notifier stats and to match the saved snapshot.
     * Without game info it falls back to game_0.
     */
    private String getGameKey() {
        if (gameInfo != null) {
            return String.format(Locale.getDefault(), "game_%d", gameInfo.getGameID());
        }
        return "game_0";
    }

    /**
     * Sets phase 1 and keeps lastQuestion from this event before anything reads it: the timer,
     * onAnswerIncorrect, showCorrect and the dialogs depend on it.
     */
    @Override
    public void showQuestionResult(TranslationEventModel translationEventModel) {
        QuizUtils.noop("Answers showed for question id=" + (translationEventModel.getQuestionId() + " number=" + translationEventModel.getPresentId()));
        phase = 1;

        CoinActionTracker.getInstance().trackAction("watched_answer", translationEventModel.getPresentId());

        lastQuestion = translationEventModel.isLastQuestion();
        popup.resetScale();

        counter.setVisibility(View.GONE);

        String questionLabel = questionsCount > 0 ?
                String.format(getString(R.string.question_number), translationEventModel.getPresentId(), questionsCount) :
                String.format(getString(R.string.question_number_unknown), translationEventModel.getPresentId());
        WordsAnimatedTextView.CaptionType type = resolveTextStyle(translationEventModel);

        if (type == WordsAnimatedTextView.CaptionType.Clevers) {
            questionText.setImage(R.drawable.coin_16, Gravity.END);
        }

        questionText.setContent(questionLabel, translationEventModel.getQuestionText(), type);
        questionText.startAnimation();

        setAnswers(translationEventModel);

        animateQuestionIn();
        // The card is hidden again 5 s after results appear.
        startTimer(!lastQuestion); // Стартуем таймер закрытия вью

        // A total of 0 is replaced with 1 so the percentage divisions cannot divide by zero. For
        // counts 30, 50 and 20 the buttons get 30, 50 and 20; for 1, 1 and 1 integer division
        // gives 33 each.
        long totalUsers = translationEventModel.getAnswer1Users() + translationEventModel.getAnswer2Users() + translationEventModel.getAnswer3Users();
        if (totalUsers == 0) {
            totalUsers = 1;
        }

        // Процент ответивших на каждый вариант
        int answer0 = (int) ((translationEventModel.getAnswer1Users() * 100) / totalUsers);
        int answer1 = (int) ((translationEventModel.getAnswer2Users() * 100) / totalUsers);
        int answer2 = (int) ((translationEventModel.getAnswer3Users() * 100) / totalUsers);

        // Если правильный ответ никто не выбрал - выставляем -1
        if (translationEventModel.getCorrectAnswerId() == 0 && translationEventModel.getAnswer1Users() == 0) {
            answer0 = -1;
        }
        if (translationEventModel.getCorrectAnswerId() == 1 && translationEventModel.getAnswer2Users() == 0) {
            answer1 = -1;
        }
        if (translationEventModel.getCorrectAnswerId() == 2 && translationEventModel.getAnswer3Users() == 0) {
            answer2 = -1;
        }

        answerButton1.animateProgress(answer0, translationEventModel.getCorrectAnswerId() == 0);
        answerButton2.animateProgress(answer1, translationEventModel.getCorrectAnswerId() == 1);
        answerButton3.animateProgress(answer2, translationEventModel.getCorrectAnswerId() == 2);

        answerButton1.setAnsweredCount(translationEventModel.getAnswer1Users());
        answerButton2.setAnsweredCount(translationEventModel.getAnswer2Users());
        answerButton3.setAnsweredCount(translationEventModel.getAnswer3Users());

        // Проверяем ответ пользователя
        if (selectedAnswer < 0 || selectedAnswer != translationEventModel.getCorrectAnswerId()) {
            onAnswerIncorrect(translationEventModel.isLastQuestion() || translationEventModel.isNoLives());
        } else if (selectedAnswer == translationEventModel.getCorrectAnswerId()) {
            showCorrect();
        }

        // Показываем уведомление, если это последний вопрос
        if (lastQuestion) {
            GameNotifier.getInstance().showPictureNotification(getContext(), getGameKey());
            KeyValueStore.getInstance().put("show_promo_after_game", true);
        }
    }

    @Override
    public void showWinners(ArrayList<UserModel> users, int totalPlayers, int showedPlayers) {
        QuizUtils.noop("Winners showed");

        CoinActionTracker.getInstance().trackAction("win_game", usedLife ? 1 : 0);
        StatTracker.getInstance().trackEvent("winners");

        Collections.shuffle(users);
        leaderboard.showWinners(users, totalPlayers, gameInfo.getPrize());
        leaderboard.setAlpha(0);
        leaderboard.setVisibility(View.VISIBLE);
        leaderboard.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                leaderboard.setAlpha(1);
            }
        }).start();

        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (leaderboard != null) {
                    leaderboard.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            leaderboard.clear();
                            leaderboard.setVisibility(View.GONE);
                        }
                    }).start();
                }
            }
        }, SystemClock.uptimeMillis() + 15000L);
    }

    /**
     * Friend answers outside 0–2 are ignored.
     */
    @Override
    public void showFriend(SQFriend sqFriend) {
        QuizUtils.noop(String.format("Friends answer: %d; qid=%d; aid=%d", sqFriend.getUser_id(), questionId, sqFriend.getAnswerId()));
        switch (sqFriend.getAnswerId()) {
            case 0:
                answerButton1.addFriend(sqFriend);
                break;
            case 1:
                answerButton2.addFriend(sqFriend);
                break;
            case 2:
                answerButton3.addFriend(sqFriend);
                break;
        }
    }

    @Override
    public void setViewersCount(int count) {
        spectatorsView.setText(QuizUtils.formatCount(count));
    }

    public QuestionContract.Presenter getPresenter() {
        return presenter;
    }

    public void setPresenter(QuestionContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Stores the serialized snapshot under game_prefs. applyGameInfo reads it back on the next
     * load.
     */
    private void saveGamePrefs() {
        PreferenceCache.getInstance().putString("game_prefs", serializeState());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The presenter resumes first, then game info is refetched unless a loaded countdown is in
     * progress.
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.info("QuestionView", "onresume " + this);
        if (presenter != null) {
            presenter.onResume();
        }
        loadGame();
    }

    /**
     * Skips refetching while a question is counting down with info already loaded. Each value from
     * loadQuizInfo(false) is written to the cache and applied. Errors and completion are ignored.
     */
    private void loadGame() {
        if (timerRunning && gameLoaded) {
            return;
        }

        userRepository.loadQuizInfo(false)
                .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                    @Override
                    public void onNext(Object value) {
                        onLoaded((QuizGameInfoModel) value);
                    }

                    public void onLoaded(QuizGameInfoModel quizGameInfoModel) {
                        gameLoaded = true;

                        gameRepository.putGameInfo(quizGameInfoModel);
                        gameInfo = quizGameInfoModel;
                        applyGameInfo();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Saves the snapshot, stops counter vibration and stops all sounds while the screen is not in
     * front.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.onPause();
        }

        saveGamePrefs();
        if (counter != null) {
            counter.setNeedVibrate(false);
        }

        SoundPlayer.getInstance().stopAll();
    }

    /**
     * The presenter's state goes into the bundle before super. onViewCreated hands the same bundle
     * to a newly built presenter.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (presenter != null) {
            StateController.save(outState, presenter.getStateController());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Undoes the receiver and the event 9 and 13 listeners registered in createContentView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(actionReceiver);
        EventDispatcher.getInstance().removeListener(this, 9);
        EventDispatcher.getInstance().removeListener(this, 13);
    }

    /**
     * Clears the posted liveRunnable, destroys the presenter, removes removeRunnable and drops the
     * handler, then closes the use-life dialog and hides the leaderboard.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (liveRunnable != null) {
            Live.removeCallbacks(liveRunnable);
            liveRunnable = null;
        }

        if (presenter != null) {
            presenter.onDestroy();
        }

        if (handler != null) {
            if (removeRunnable != null) {
                handler.removeCallbacks(removeRunnable);
                removeRunnable = null;
            }
            handler = null;
        }

        if (useLifeDialog != null) {
            useLifeDialog.dismiss();
            useLifeDialog = null;
        }

        if (leaderboard != null) {
            leaderboard.setVisibility(View.GONE);
        }
    }

    /**
     * Closes and forgets the one tracked dialog, so a new dialog never stacks on an old one.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Stops the counter when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (counter != null) {
            counter.stopTimer();
        }
    }

    /**
     * Locks all three buttons so only one answer per question is sent. Vibration failures are
     * swallowed so they cannot block the answer.
     */
    @Override
    public void onAnswered(int id) {
        try {
            if (vibrator != null) {
                vibrator.vibrate(25);
            }
        } catch (Exception ignored) {
        }

        answerButton1.setIsClickable(false);
        answerButton2.setIsClickable(false);
        answerButton3.setIsClickable(false);

        // Maps button ids to answer indexes 0–2. An unknown id leaves selectedAnswer as it was.
        switch (id) {
            case R.id.answer1_button:
                selectedAnswer = 0;
                break;
            case R.id.answer2_button:
                selectedAnswer = 1;
                break;
            case R.id.answer3_button:
                selectedAnswer = 2;
                break;
        }

        CoinActionTracker.getInstance().trackAction("answered_question", questionId);
        sendAnswer(selectedAnswer);
    }

    /**
     * Shows the time-up popup only when nothing was chosen, the question is in the answering phase
     * and the countdown has reached 0 or below.
     */
    @Override
    public void onWrongClick() {
        QuizUtils.noop("On disabled button click");
        if (selectedAnswer < 0 && phase == 2 && timeLeft <= 0) {
            showTimeUp();
        }
    }

    /**
     * buy=1 makes the server charge for the life before using it. After a purchase, and on error,
     * the game info is reloaded to match the server again (coins included).
     */
    private void useLife(final boolean buyLife) {
        QuizUtils.noop(buyLife ? "Buy and use life" : "Use life");

        ReactiveVkRequest request = new ReactiveVkRequest("execute.useLife");
        if (buyLife) {
            request.addParameter("buy", 1);
        }

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                DebugLog.info("", "Use life error " + error.errorMessage);
                QuizUtils.noop("Use life error=" + (error.apiError == null ? "unknown" :
                        (error.apiError.errorCode + error.apiError.errorReason + " " + error.apiError.errorMessage)));

                showErrorDialog();

                // Обновляем информацию об игре
                loadGame();
            }

            @Override
            public void onComplete(VKResponse response) {
                // Local state changes only when game info is present: one life fewer, back in
                // game, life marked used, and gameState 1 republished.
                if (gameInfo != null) {
                    --livesCount;
                    inGame = 1;
                    usedLife = true;

                    setGameState(1);
                    QuizUtils.noop("Life used");
                    updateButtons();
                    CoinActionTracker.getInstance().trackAction("use_life", questionId);
                    GameNotifier.getInstance().addGameStat(getGameKey());
                }

                // Если жизнь была куплена - перезагружаем информацию об игре
                if (buyLife) {
                    gameLoaded = false;
                    loadGame();
                }

                super.onComplete(response);
            }
        });
    }

    /**
     * Runs only while attached and before the last question, and at most once every 1,200,000 ms
     * (20 minutes), measured from the time stored under last_late_join_showed.
     */
    private void showLateJoinDialog() {
        // Вью доступна и игра еще не закончилась
        if (!isAttached() || lastQuestion) return;

        long lastShown = PreferenceCache.getInstance().getLong("last_late_join_showed", 0);
        long currentTime = System.currentTimeMillis();

        // Показываем вообще только раз в 20 минут
        if (currentTime - lastShown > 1200000L) {
            dismissDialog();

            QuizUtils.noop("Late join dialog showed");
            // Задержкой не заморачиваемся, вызываем диалог сразу
            currentDialog = new AlertDialogWrapper.DialogBuilder(getContext())
                    .setIcon(R.drawable.coin_28)
                    .enableDimBackground()
                    .setTitle(TextCache.getInstance().getText("mobile_stream_quiz_late_title"))
                    .setMessage(TextCache.getInstance().getText("mobile_stream_quiz_late_text"))
                    .setNeutralButton(R.string.continue_text)
                    .create();
            currentDialog.show();

            // The timestamp is written after showing, so the 20-minute window starts at this
            // display.
            PreferenceCache.getInstance().putLong("last_late_join_showed", System.currentTimeMillis());
        }
    }

    /**
     * Removed from Live and cleared in onDestroy when set.
     */
    private Runnable liveRunnable;

    /**
     * Диалог использования жизни
     */
    private void showUseLifeDialog(final CoinGiftModel gift) {
        if (!isAttached()) return;

        QuizUtils.noop("Use life dialog showed");
        // Only one use-life dialog is kept; an older one is dismissed and dropped before the new
        // one is built.
        if (useLifeDialog != null) {
            QuizUtils.noop("Use life dialog exists and was cancelled");

            useLifeDialog.dismiss();
            useLifeDialog = null;
        }

        AlertDialogWrapper.DialogBuilder builder = new AlertDialogWrapper.DialogBuilder(getContext());

        // A null gift means the player owns a life and uses it for free. Otherwise the button
        // shows the gift price and the buy message is added.
        String useLiveText = getString(R.string.use_live);
        if (gift != null) {
            useLiveText = String.format(getString(R.string.use_life_for), gift.getPrice());
            builder.setMessage(R.string.buy_and_use_life);
        }

        // Not cancelable by the user. The progress button expires after a timeout of 5, and
        // onClicked calls useLife with a purchase when a gift was passed.
        builder.setIcon(R.drawable.ic_img_like_72)
                .setTitle(gift != null ? R.string.bonus_life : R.string.you_have_bonus_live)
                .setCancelable(false)
                .setProgress(useLiveText, 5L, new ProgressButton.ProgressListener() {
                    @Override
                    public void onTimeout() {
                        QuizUtils.noop("Use life dialog expired");

                        // По таймауту закрываем диалог
                        if (useLifeDialog != null) {
                            useLifeDialog.dismiss();
                        }
                    }

                    @Override
                    public void onClicked() {
                        useLife(gift != null); // Пользователь согласился потратить жизнь

                        // Мы не должны сказать что диалог закрылся если нажали на кнопку
                        if (useLifeDialog != null) {
                            useLifeDialog.setOnCancelListener(null);
                        }

                        useLifeDialog = null;
                    }
                }, gift == null ? 0 : R.drawable.ic_coin_24_shadow)
                .setNegativeButton(R.string.play_for_clevers, new AlertDialogWrapper.ButtonCallback() {
                    @Override
                    public void onResult(int id) {
                        if (useLifeDialog != null) {
                            useLifeDialog.dismiss();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        QuizUtils.noop("Use life dialog cancelled");

                        inGame = 0;
                        setGameState(2);
                        updateButtons();

                        showEliminatedDialog();

                        usedLife = true;
                        useLifeDialog = null;
                    }
                });
        useLifeDialog = builder.create();
        useLifeDialog.show();
    }

    /**
     * Пытаемся использовать жизнь, если имеем возможность
     *
     * @return Возвращает {@code true} если мы можем использовать жизнь
     */
    private boolean tryUseLife() {
        if (!usedLife) {
            if (livesCount > 0) {
                showUseLifeDialog(null);
                return true;
            }

            CoinGiftModel coinGift = gameRepository.getCoinGift(1);
            if (coinGift != null && gameInfo.getCoinsCount() >= coinGift.getPrice()) {
                showUseLifeDialog(coinGift);
                return true;
            }
        }

        return false;
    }

    /**
     * While in play, it first tries a life; a null gameInfo or a last/no-lives question skips that
     * and eliminates at once. Players already answering for coins only get the popup, with true
     * passed so no dialog is shown.
     */
    public void onAnswerIncorrect(boolean last) {
        CoinActionTracker.getInstance().trackAction("answered_question_incorrect", questionId);

        SoundPlayer.getInstance().playSound(R.raw.incorrect);

        if (gameState == 1) {
            // не показываем окно если закончился вопрос
            if (gameInfo == null || last || !tryUseLife()) {
                setGameState(2);
                showEliminated(false);
            }
        } else {
            showEliminated(true);
        }
    }

    /**
     * Uses the neutral background with no icon, a 500 ms delay and no counter restore.
     */
    private void showTimeUp() {
        if (!isAttached()) return;

        QuizUtils.noop("Time is up showed");
        SoundPlayer.getInstance().playSound(R.raw.timesup);

        popup.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        popup.setBackgroundResource(R.drawable.bg_question_button_checked);
        popup.setText(R.string.time_is_up_sorry);
        showPopup(true, 500, false);

        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 50, 50, 50}, -1);
        }
    }

    /**
     * cancellable is passed on as showPopup's autoDismiss, which brings the counter back. The
     * eliminated dialog appears only when cancellable is false.
     */
    private void showEliminated(boolean cancellable) {
        if (!isAttached()) return;

        QuizUtils.noop("Eliminated showed");
        SoundPlayer.getInstance().playSound(R.raw.incorrect);

        popup.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(getContext(), R.drawable.ic_close_red_24dp), null, null, null);
        popup.setBackgroundResource(R.drawable.bg_question_button);
        popup.setText(R.string.incorrect);
        showPopup(true, 0, cancellable);

        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 50, 100, 50, 100, 50}, -1);
        }

        // Только если выбил с ошибкой показываем диалог
        if (!cancellable) {
            showEliminatedDialog();
        }
    }

    /**
     * Skipped after the last question. It replaces any open dialog and tracks the elimination with
     * the current question id.
     */
    private void showEliminatedDialog() {
        // Вью доступна и игра еще не закончилась
        if (!isAttached() || lastQuestion) return;

        dismissDialog();
        QuizUtils.noop("Eliminated dialog showed");

        // Задержкой не заморачиваемся, вызываем диалог сразу
        currentDialog = new AlertDialogWrapper.DialogBuilder(getContext())
                .setIcon(R.drawable.coin_28)
                .setTitle(TextCache.getInstance().getText("mobile_stream_quiz_eliminated_title"))
                .setMessage(HtmlFormatter.getInstance().toHtml(TextCache.getInstance().getText("mobile_stream_quiz_eliminated_text")))
                .setNeutralButton(R.string.continue_text)
                .create();
        currentDialog.show();

        CoinActionTracker.getInstance().trackAction("eliminated", questionId);
    }

    /**
     * Set when the final question is answered correctly while still in play.
     */
    private boolean won;

    /**
     * Records a correct answer in the notifier stats under the game key. It counts as a win only
     * on the last question with gameState 1.
     */
    private void showCorrect() {
        if (!isAttached()) return;

        GameNotifier.getInstance().addGameStat(getGameKey());
        CoinActionTracker.getInstance().trackAction("answered_question_correct", questionId);

        // Если игра выиграна, то трекаем это событие
        if (lastQuestion && gameState == 1) {
            StatTracker.getInstance().trackEvent("won");
            won = true;
        }

        SoundPlayer.getInstance().playSound(R.raw.correct);

        popup.setCompoundDrawablesWithIntrinsicBounds(
                null, null, ContextCompat.getDrawable(getContext(), R.drawable.coin_16), null);
        popup.setBackgroundResource(R.drawable.bg_question_button);
        popup.setText(TextCache.getInstance().getText("mobile_stream_quiz_correct"));
        showPopup(false, 0, false);

        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 50, 100, 150}, -1);
        }
    }

    /**
     * Показывает тост с анимацией
     *
     * @param negative    - тост об ошибке
     * @param delay       - таймаут до показа
     * @param autoDismiss - вернуть счетчик после закрытия тоста
     */
    private void showPopup(boolean negative, long delay, final boolean autoDismiss) {
        // The popup always gets true as its third argument; autoDismiss only controls the counter.
        popup.show(negative, delay, true);

        // The counter is hidden at once and fades back after 2900 ms, near the end of the popup.
        if (autoDismiss) {
            counter.setAlpha(0);
            counter.animate().alpha(1).setStartDelay(2900L).start();
        }

        // The closing sound is posted through Live at 2600 ms, whatever the fragment's state by
        // then.
        Live.postDelayed(new Runnable() {
            @Override
            public void run() {
                SoundPlayer.getInstance().play(getContext(), R.raw.timesupclose);
            }
        }, 2600L);
    }

    /**
     * noLives is stored as coinsAnswer; applyGameInfo restores it when the game key matches.
     */
    private String serializeState() {
        SavedState savedState = new SavedState(questionId, getGameKey(), selectedAnswer, noLives);
        return gson.toJson(savedState);
    }

    /**
     * Saves the snapshot first so a restart keeps the chosen answer even if the request fails.
     * Answers from eliminated players carry coins_answer.
     */
    private void sendAnswer(int answerId) {
        saveGamePrefs();

        ReactiveVkRequest request = new ReactiveVkRequest("streamQuiz.sendAnswer")
                .addParameter("answer_id", answerId)
                .addParameter("question_id", questionId);

        if (gameState == 2) {
            request.addParameter("coins_answer", true);
        }

        // Final copies of the ids so the callbacks log the values that were sent.
        final int localId = answerId;
        final long questionKey = questionId;
        QuizUtils.noop("Send answer id=" + localId + " Question id=" + questionKey);
        // The device id and, when a token exists, a hash over game id, question id, device id and
        // numeric user id are added. Any exception here is only printed, and the request is still
        // sent.
        try {
            String id = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (id != null) {
                request.addParameter("device_id", id);
                VKAccessToken token = VKAccessToken.currentToken();
                if (token != null) {
                    request.addParameter("hash", (new HashCalculator()).computeHash(
                            String.valueOf(gameInfo.getGameID()),
                            String.valueOf(questionId),
                            id,
                            Integer.parseInt(token.userId),
                            getActivity()));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                QuizUtils.noop(String.format("Answer %d send successfully for question %d", localId, questionKey));
                super.onComplete(response);
            }

            @Override
            public void onError(VKError error) {
                if (error.apiError != null) {
                    QuizUtils.noop(error.apiError.errorReason + " error " + error.apiError.errorMessage);
                } else {
                    QuizUtils.noop("Some error occurred");
                }

                // Any failure shows the generic error dialog; the selection and locked buttons
                // stay as they are.
                showErrorDialog();
            }
        });
    }

    /**
     * When the count grows, for example from 1 to 2, refreshLives rereads the cache and takes the
     * lives and balance from there. A drop or no change only updates the buttons.
     */
    @Override
    public void setLivesCount(int livesCount) {
        // Если количество жизней стало больше - обновляем информацию об игре
        if (livesCount > this.livesCount) {
            this.livesCount = livesCount;
            refreshLives();
        } else {
            this.livesCount = livesCount;
            updateButtons();
        }
    }

    /**
     * Any value other than 0 counts as in game.
     */
    public void setInGame(int inGame) {
        this.inGame = inGame;
        setGameState(inGame == 0 ? 2 : 1);
    }

    /**
     * @return Истина если игрок еще не вылетел из игры
     */
    public boolean isGameActive() {
        return gameState == 1;
    }

    /**
     * Применение новой информации об игре
     */
    private void applyGameInfo() {
        if (gameInfo != null) {
            usedLife = gameInfo.getLivesUsed() > 0;

            livesCount = gameInfo.getLivesCount();
            setInGame(gameInfo.getInGame());
            noQuestions = gameInfo.isNoQuestions();
            friendsHelpCount = gameInfo.getFriendsHelpCount();

            if (!noQuestions) {
                questionId = gameInfo.getCurrentQuestionID();

                // Если это тот же самый запрос, о котором мы думаем - продолжаем
                if (gameInfo.getLastAnswerQuestionID() == questionId) {
                    selectedAnswer = gameInfo.getLastAnswerAnswerID();
                }
            }

            questionsCount = gameInfo.getQuestionsCount();
            GameNotifier.getInstance().setAnswerCount(getGameKey(), questionsCount);

            QuizUtils.noop("Game checked. Status=" + gameState);
            String savedPrefs = PreferenceCache.getInstance().getString("game_prefs", null);
            if (savedPrefs != null) {
                SavedState savedState = gson.fromJson(savedPrefs, SavedState.class);

                if (savedState.gameKey != null && savedState.gameKey.equals(getGameKey())) {
                    // Если тот же самый идентификатор вопроса, продолжаем с теми же ответами
                    if (questionId == savedState.questionId) {
                        selectedAnswer = savedState.answerId;
                    }

                    noLives = savedState.coinsAnswer;
                }
            }

            setCoins(gameInfo.getCoinsCount());
            updateButtons();

            // Any status other than "started" marks the game as not started in SceneService.
            if (!gameInfo.getStatus().equals("started")) {
                QuizUtils.noop("Game status = " + gameInfo.getStatus());
                gameStore.setGameStarted(false);
            }
        }
    }

    /**
     * The invite and bonus buttons show only before the first question and while the player is in
     * play.
     */
    private int getViewVisibility() {
        return noQuestions && gameState == 1 ? View.VISIBLE : View.GONE;
    }

    /**
     * The heart shows while an owned life is unused, the player is in play and the question allows
     * lives. The people button shows while help is unused and at least one use is owned.
     */
    private void updateButtons() {
        int newVis = getViewVisibility();

        // Кнопки приглашения и бонусов видны только до первого вопроса
        inviteButton.setVisibility(newVis);
        bonusesButton.setVisibility(newVis);
        heartButton.setVisibility(!usedLife && livesCount > 0 && gameState == 1 &&
                !noLives ? View.VISIBLE : View.GONE);
        peopleButton.setVisibility(!gameInfo.getFriendsHelpUsed() && friendsHelpCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces any open dialog with the generic error message.
     */
    private void showErrorDialog() {
        if (!isAttached()) return;

        dismissDialog();
        QuizUtils.noop("Error dialog showed");

        currentDialog = new AlertDialogWrapper.DialogBuilder(getContext())
                .setIcon(R.drawable.ic_emoji_warn_72)
                .setMessage(R.string.error_view_text)
                .setNeutralButton("OK")
                .create();
        currentDialog.show();
    }

    /**
     * The heart and people buttons only show information for gifts 1 and 50. The help button
     * starts the request and fades itself out over 150 ms, then hides in the end callback.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_friends_button:
                inviteFriends();
                break;
            case R.id.get_bonuses_button:
                if (bonusListener != null) {
                    bonusListener.onGetBonuses();
                }
                break;
            case R.id.heart:
                showBonusDialog(gameRepository.getCoinGift(1));
                break;
            case R.id.people:
                showBonusDialog(gameRepository.getCoinGift(50));
                break;
            case R.id.help_button:
                useFriendsHelp();
                helpButton.animate().alpha(0).setStartDelay(0).setDuration(150L)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                helpButton.setVisibility(View.GONE);
                                super.onAnimationEnd(animation);
                            }
                        })
                        .start();
                break;
        }
    }


    public void inviteFriends() {
        InviteFriendsFragment.showInviteScreen();
    }

    /**
     * Event 9 carries the gift as its first argument. Event 13 carries a Bundle whose new_balance,
     * 0 when absent, becomes the shown balance.
     */
    @Override
    public void onEvent(int event, Object... args) {
        if (event == 9) {
            showFriendsHelpDialog((CoinGiftModel) args[0]);
        } else if (event == 13) {
            Bundle bundle = (Bundle) args[0];
            int newCoins = bundle.getInt("new_balance", 0);
            setCoins(newCoins);
        }
    }

    /**
     * Listens on the same action string that this class broadcasts, so its own liveingame and
     * questions.new messages arrive here too and match neither branch. A life purchase refreshes
     * lives; a friends-help purchase rereads the cache and opens the dialog with the gift
     * parcelable.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("action");
            if (key == null) return;

            if (key.equals("com.vk.quiz.action.purchase.life")) {
                refreshLives();
            } else if (key.equals("com.vk.quiz.action.purchase.friendhelp")) {
                gameInfo = gameRepository.getGameInfo();
                friendsHelpCount = gameInfo.getFriendsHelpCount();
                setCoins(gameInfo.getCoinsCount());

                showFriendsHelpDialog((CoinGiftModel) intent.getParcelableExtra("gift"));
                updateButtons();
            }
        }
    };

    /**
     * Finds views and wires listeners first. Game info is then applied from the cache before the
     * daily reward, the late-join check and the first updateButtons need it. Receivers and event
     * listeners are registered last.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstance) {
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        handler = new Handler();

        rootLayout = (FadingEdgeLayout) inflater.inflate(R.layout.question_view, null, false);
        dialogView = rootLayout.findViewById(R.id.dialog_view);
        contentLayout = rootLayout.findViewById(R.id.content_layout);
        answerButton1 = (QuestionButton) rootLayout.findViewById(R.id.answer1_button);
        answerButton1.setListener(this);
        answerButton2 = (QuestionButton) rootLayout.findViewById(R.id.answer2_button);
        answerButton2.setListener(this);
        answerButton3 = (QuestionButton) rootLayout.findViewById(R.id.answer3_button);
        answerButton3.setListener(this);
        questionText = (WordsAnimatedTextView) rootLayout.findViewById(R.id.question_text_view);
        helpButton = (CleverButton) rootLayout.findViewById(R.id.help_button);
        helpButton.setOnClickListener(this);
        popup = (Popup) rootLayout.findViewById(R.id.popup);
        counter = (Counter) rootLayout.findViewById(R.id.counter);
        counter.setListener(this);
        leaderboard = (Leaderboard) rootLayout.findViewById(R.id.leaderboard);
        spectLayout = rootLayout.findViewById(R.id.spect_layout);
        spectatorsView = (TextView) rootLayout.findViewById(R.id.vloggerSpectViewers);
        spectatorsView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));

        inviteButton = rootLayout.findViewById(R.id.invite_friends_button);
        inviteButton.setOnClickListener(this);
        bonusesButton = rootLayout.findViewById(R.id.get_bonuses_button);
        bonusesButton.setOnClickListener(this);
        heartButton = rootLayout.findViewById(R.id.heart);
        heartButton.setOnClickListener(this);
        peopleButton = rootLayout.findViewById(R.id.people);
        peopleButton.setOnClickListener(this);
        loserBlock = rootLayout.findViewById(R.id.looser_static_block);

        cleversLayout = rootLayout.findViewById(R.id.clevers_layout);
        cloversBalance = (TextView) rootLayout.findViewById(R.id.clovers_balance);

        // The leaderboard gets full width and a 64 dp top margin.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, QuizUtils.dpToPx(64), 0, 0);
        leaderboard.setLayoutParams(layoutParams);

        questionText.setStartColor(ContextCompat.getColor(getContext(), R.color.button_checked_dark));
        questionText.setEndColor(Color.WHITE);
        questionText.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        questionText.setTypefaceCaption(Live.getTypeface(Live.FontType.TYPE_REGULAR));
        questionText.setTextSize(QuizUtils.dpToPx(24));
        questionText.setCaptionTextSize(QuizUtils.dpToPx(14));
        questionText.setTitleImageSize(QuizUtils.dpToPx(13));

        resetLayout();
        loadAndApplyGame();

        showDailyReward();

        // Если мы зашли в квиз посреди игры - показываем диалог позднего входа
        if (!noQuestions && gameState != 1) {
            showLateJoinDialog();
        }

        CoinActionTracker.getInstance().trackAction("join_game", questionId);

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(actionReceiver, new IntentFilter("com.vk.quiz.action"));
        EventDispatcher.getInstance().addListener(this, 9);
        EventDispatcher.getInstance().addListener(this, 13);

        // Before the first question, the viewer counter fades in after 6 s.
        if (getViewVisibility() == View.VISIBLE) {
            spectLayout.setAlpha(0);
            spectLayout.animate().alpha(1).setStartDelay(6000L).start();
        }

        return rootLayout;
    }

    @Override
    public String getScreenName() {
        return viewName;
    }

    /**
     * The counter reports seconds past zero as negatives: at -1 the buttons lock and time-up
     * shows, and below -1 the card hides. A run of 1, 0, -1, -2 locks the buttons at -1 and hides
     * the card at -2.
     */
    @Override
    public void onTick(int second) {
        timeLeft = second;

        if (second == -1) {
            QuizUtils.noop("Buttons are disabled");
            answerButton1.setIsClickable(false);
            answerButton2.setIsClickable(false);
            answerButton3.setIsClickable(false);

            showTimeUp();
        } else if (second < -1) {
            stopTimer();
            hideQuestion();

            QuizUtils.noop("Hide buttons");
        }
    }

    /**
     * Counts calls while eliminated; the block appears only on even counts.
     */
    private int looserCount = 0;
    /**
     * Does nothing unless the player is out of play. The first call raises the count to 1 and
     * shows nothing; the second raises it to 2 and slides the block down from above. Five seconds
     * later it slides up by twice its height.
     */
    private void showLoserBlock() {
        if (gameState != 2 || loserBlock == null) return;
        ++looserCount;
        if (looserCount % 2 == 0) {
            TextView blockText = (TextView) loserBlock.findViewById(R.id.looser_text);
            blockText.setText(HtmlFormatter.getInstance()
                    .toHtml(TextCache.getInstance().getText("mobile_stream_quiz_lose_notification")));
            loserBlock.setAlpha(0);
            loserBlock.setTranslationY(-loserBlock.getHeight());
            loserBlock.animate().translationY(0).alpha(1).setDuration(500)
                    .setInterpolator(new DecelerateInterpolator(2)).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (loserBlock != null)
                                loserBlock.setAlpha(1);
                        }
                    }
            ).start();

            if (handler != null) {
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        if (loserBlock != null) {
                            loserBlock.animate()
                                    .setInterpolator(new AccelerateInterpolator(2))
                                    .setDuration(500)
                                    .translationY(-2 * loserBlock.getHeight())
                                    .start();
                        }
                    }
                }, SystemClock.uptimeMillis() + 5000);
            }
        }
    }

    private void openDailyReward(DailyRewardModel model) {
        StrikeFragment.Companion.show(model);
    }

    /**
     * Reads and then removes both rewards, so each notification shows once. The variant with
     * tomorrow's reward is used only when it is not day 7, today's icon URL or icon text is
     * missing, and tomorrow's reward exists.
     */
    private void showDailyReward() {
        KeyValueStore keyValueStore = KeyValueStore.getInstance();

        final DailyRewardModel todayReward =
                (DailyRewardModel) keyValueStore.get("today_reward");
        final DailyRewardModel tomorrowReward =
                (DailyRewardModel) keyValueStore.get("tomorrow_reward");

        if (todayReward != null) {
            // Нотификатор с завтрашней наградой показываем, только если у сегодняшней нет иконки
            boolean isSeventhDay = todayReward.getDayNumber() == 7;
            boolean emptyImage = todayReward.getIconURL() == null ||
                    todayReward.getIconText() == null;
            if (!isSeventhDay && emptyImage && tomorrowReward != null) {
                final StrikeNotificatorWithTomorrow notificator =
                        new StrikeNotificatorWithTomorrow(getContext());
                notificator.show(todayReward, tomorrowReward, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificator.dismiss();
                        openDailyReward(todayReward);
                    }
                });
            } else {
                final StrikeNotificator notificator = new StrikeNotificator(getContext());
                notificator.show(todayReward, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificator.dismiss();
                        openDailyReward(todayReward);
                    }
                });
            }
        }

        keyValueStore.remove("today_reward");
        keyValueStore.remove("tomorrow_reward");
    }

    private void noOp() {
    }

    /**
     * Implemented by the host; onClick calls it for the get-bonuses button when it is set.
     */
    public interface BonusListener {
        void onGetBonuses();
    }

    /**
     * Gson uses these field names as JSON keys, so renaming one stops values saved under the old
     * name from being read back.
     */
    class SavedState {
        int questionId;
        String gameKey;
        int answerId;
        boolean coinsAnswer;

        public SavedState(int questionId, String gameKey, int answerId, boolean coinsAnswer) {
            this.questionId = questionId;
            this.gameKey = gameKey;
            this.answerId = answerId;
            this.coinsAnswer = coinsAnswer;
        }
    }
}
