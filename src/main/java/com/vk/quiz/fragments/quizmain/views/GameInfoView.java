/*
 * Shows the next quiz game as a card with a prize image, a start-time line and a join button,
 * driven by a QuizGameInfoModel. setData decides whether the prize or times changed. update() then
 * reloads the image, restarts a once-per-second countdown for planned games, and shows the join
 * button once the game is no longer planned. The countdown and the start-time text share
 * secondsLeft. The view registers for dispatcher event 28 in its constructor and unregisters in
 * onDetach; that event leads to an onboarding popup, after which event 29 is dispatched.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.CustomTypefaceSpan;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kit.KitPopupView;
import models.QuizGameInfoModel;

/**
 * The timer and the dispatcher registration must be released through onDetach, or the timer keeps
 * ticking after the row is gone.
 */
public class GameInfoView extends BaseItemView implements View.OnClickListener, EventDispatcher.EventListener {
    TextView nextGameText;
    CleverImage prizeImage;
    CleverButton joinButton;

    /**
     * A non-null value means a countdown is running; startCountdown and update both check it so
     * only one runs at a time.
     */
    io.reactivex.disposables.Disposable timerDisposable;
    /**
     * Seconds until the start time, set from server time and decreased by one on each timer tick.
     */
    long secondsLeft = 0;
    QuizGameInfoModel gameInfo;

    /**
     * Starts true, so the first update() always loads the prize image.
     */
    boolean needsRefresh = true;
    String nextGameTitle;
    String nextGameInTitle;

    public GameInfoView(Context context, LayoutInflater inflater) {
        super(context);

        inflater.inflate(R.layout.quiz_main_game_info, this, true);

        nextGameText = (TextView) findViewById(R.id.next_game);
        prizeImage = (CleverImage) findViewById(R.id.prize_image);
        prizeImage.setCleverScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        joinButton = (CleverButton) findViewById(R.id.join_game_button);
        joinButton.setOnClickListener(this);

        nextGameTitle = context.getString(R.string.next_game);
        nextGameInTitle = context.getString(R.string.next_game_in);

        // Must be matched by removeListener in onDetach.
        EventDispatcher.getInstance().addListener(this, 28);
    }

    @Override
    public void setData(QuizItem item) {
        // The change check runs only once a previous model exists; on the first call needsRefresh
        // keeps its initial true.
        if (gameInfo != null) {
            QuizGameInfoModel newGameInfo = (QuizGameInfoModel) item.getData()[0];

            // Refreshes when the status, start time or prize differs. The status comparison calls
            // equals on the old status, so that status must be non-null.
            needsRefresh = !gameInfo.getStatus().equals(newGameInfo.getStatus()) || gameInfo.getStartTime() != newGameInfo.getStartTime() || gameInfo.getPrize() != newGameInfo.getPrize();
        }

        // The newest model always replaces the old one, whether or not a refresh is needed.
        gameInfo = (QuizGameInfoModel) item.getData()[0];
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops the countdown so no ticks arrive after the row is released.
        stopCountdown();

        EventDispatcher.getInstance().removeListener(this, 28);
    }

    @Override
    public void update() {
        if (gameInfo != null) {
            // After a change, the old countdown is stopped so the planned branch below can start a
            // new one from the new times.
            if (needsRefresh) {
                prizeImage.loadSmallCached(String.format(Locale.US, "https://cdn.example/images/stream_quiz/prizes/%d.png", gameInfo.getPrize()));

                stopCountdown();
            }

            // Any status other than "planned" counts as a running game: the join button appears
            // and the text says the game is on now.
            if (gameInfo.getStatus().equals("planned")) {
                // Counts down only while the server clock is before the start and no timer is
                // running. Repeated update() calls therefore don't reset secondsLeft.
                if (gameInfo.getServerTime() < gameInfo.getStartTime() && timerDisposable == null) {
                    // Uses server time rather than the device clock. For example, a start of 1000
                    // and a server time of 700 give 300 seconds.
                    secondsLeft = gameInfo.getStartTime() - gameInfo.getServerTime();

                    startCountdown();
                }

                // Runs on every update; the timer calls it again once a second when at most an
                // hour is left.
                setNextGameText(gameInfo);

                joinButton.setVisibility(GONE);
            } else {
                joinButton.setVisibility(VISIBLE);

                nextGameText.setText(getContext().getString(R.string.next_game_right_now));
            }

            // Cleared only when a model was present, so a later change check starts from a clean
            // state.
            needsRefresh = false;
        }
    }

    /**
     * Picks one of three layouts: a "soon" message once the start time has passed, a styled day
     * and time when more than an hour remains, and a large mm:ss clock otherwise.
     */
    private void setNextGameText(QuizGameInfoModel gameInfo) {
        if (gameInfo == null) return;

        Context context = getContext();

        // This check uses the device clock in seconds, unlike update(), which uses server time.
        boolean is_game_soon = System.currentTimeMillis() / 1000 > gameInfo.getStartTime();

        if (is_game_soon) {
            nextGameText.setText(context.getString(R.string.next_game_soon_new));
        } else if (secondsLeft > 3600) {
            Date gameDate = new Date(gameInfo.getStartTime() * 1000L);

            String dateFormatted = null;
            String dayTitle = null;
            Calendar today = Calendar.getInstance();
            Calendar game = Calendar.getInstance();

            game.setTime(gameDate);

            // Day difference across a year boundary, using the length of today's year. For
            // example, today is day 365 of a 365-day year and the game is on day 1 of the next
            // year: 1 − 365 + 1 × 365 = 1, so the text says "tomorrow".
            int day_of_year = game.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR)
                    + (game.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * today.getActualMaximum(Calendar.DAY_OF_YEAR);

            // Today and tomorrow show only HH:mm; any other day difference also shows the date.
            if (day_of_year == 1) {
                dayTitle = context.getString(R.string.next_game_time_tomorrow);
                dateFormatted = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(gameDate);
            } else if (day_of_year == 0) {
                dayTitle = context.getString(R.string.next_game_time_today);
                dateFormatted = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(gameDate);
            } else {
                dayTitle = context.getString(R.string.next_game_time_unknown);
                dateFormatted = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(gameDate);
            }

            // The day title is a format string. Its formatted date must come directly before the
            // first newline, because the spans below are placed by that position.
            String nextGameText = String.format(dayTitle, dateFormatted);
            int dateLen = dateFormatted.length();

            // If no newline is present, indexOf gives −1 and the span ranges below become
            // negative.
            int newLine = nextGameText.indexOf("\n");

            SpannableStringBuilder str = new SpannableStringBuilder(nextGameText);

            // Three spans: medium 16 dp before the date, extra-bold 20 dp on the date, and medium
            // 16 dp from the newline on. For example, if the date "18:30" (length 5) ends at index
            // 17, the ranges are 0–12, 12–17 and 17 to the end.
            str.setSpan(new CustomTypefaceSpan("", Live.getTypeface(Live.FontType.TYPE_MEDIUM), QuizUtils.dpToPx(16)),
                    0, newLine - dateLen,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            str.setSpan(new CustomTypefaceSpan("", Live.getTypeface(Live.FontType.TYPE_EXTRABOLD), QuizUtils.dpToPx(20)),
                    newLine - dateLen, newLine,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            str.setSpan(new CustomTypefaceSpan("", Live.getTypeface(Live.FontType.TYPE_MEDIUM), QuizUtils.dpToPx(16)),
                    newLine, nextGameText.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            this.nextGameText.setText(str);
        } else {
            // For example, 125 seconds gives "02:05", and exactly 3600 gives "60:00".
            long minutes = secondsLeft / 60;
            long seconds = secondsLeft % 60;

            // The size and typeface set here stay on the TextView, so the date and "soon" layouts
            // rely on their own spans or strings.
            nextGameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            nextGameText.setTypeface(Live.getTypeface(Live.FontType.TYPE_EXTRABOLD));

            nextGameText.setText(String.format("%02d:%02d", minutes, seconds));
        }
    }

    private void showOnboarding() {
        // The popup appears only until it has been continued once; the stored flag then skips it.
        if (!PreferenceCache.getInstance().getBoolean("onboard_game", false)) {
            new KitPopupView(getContext()).show(getContext().getString(R.string.money_game),
                    getContext().getString(R.string.money_game_onboard),
                    getContext().getString(R.string.continue_text),
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PreferenceCache.getInstance().putBoolean("onboard_game", true);

                            // Event 29 is dispatched only after the user continues, so listeners
                            // run after the popup closes.
                            EventDispatcher.getInstance().dispatch(29);
                        }
                    }, GameInfoView.this);
        } else {
            // Once the flag is set, event 29 is dispatched straight away without a popup.
            EventDispatcher.getInstance().dispatch(29);
        }
    }

    /**
     * Guarded by the null check, so calling it again while a timer runs does nothing.
     */
    private void startCountdown() {
        if (timerDisposable == null) {
            // ticks once a second on the main thread
            timerDisposable = Observable
                    .interval(1000, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(new io.reactivex.observers.DisposableObserver<Long>() {
                        @Override
                        public void onNext(Long tick) {
                            // Runs on the main thread, so it can change secondsLeft and the
                            // TextView directly.
                            secondsLeft--;
                            // While more than an hour is left, ticks only count down; the text
                            // changes once the clock layout applies.
                            if (secondsLeft <= 3600)
                                setNextGameText(gameInfo);

                            // At zero the timer is disposed and cleared, so a later update() can
                            // start a new one.
                            if (secondsLeft <= 0) {
                                stopCountdown();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Clearing the field after disposing lets update() and startCountdown start a fresh timer.
     */
    private void stopCountdown() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Sends "join_game" with this row's view type; nothing happens if no listener is set.
        if (view.getId() == R.id.join_game_button && listener != null) {
            listener.onItemAction(getViewType(), "join_game", null);
        }
    }

    @Override
    public void onEvent(int event, Object... args) {
        // Only event 28 is handled; it leads to the onboarding popup or straight to event 29.
        if (event == 28) {
            showOnboarding();
        }
    }
}
