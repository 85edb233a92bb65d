/*
 * Drives the quiz main screen: a RecyclerView whose adapter holds a fixed set of header rows
 * followed by leaderboard rows, plus an error view and a loading spinner. createContentView wires
 * the views and creates the presenter, which then calls back through the contract: setLoading and
 * showError for state, and loadStream with each game info. loadStream caches both leaderboards,
 * builds or re-binds the adapter through updateItems, and stores the info in gameInfo. It also
 * runs one-off side effects such as the missed-battles check, onboarding, a rating dialog, a
 * tutorial and a promo. selectTab swaps the user rows at insertPosition, and lifecycle callbacks,
 * hide changes and a coins broadcast re-bind rows or notify the presenter.
 */
package com.vk.quiz.fragments.quizmain;

import api.ApiException;
import api.ApiRequest;
import app.net.CheckMissedBattlesRequest;
import app.storage.BattleStartGameHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;
import com.vk.quiz.Live;
import com.vk.quiz.MainActivity;
import com.vk.quiz.R;
import com.vk.quiz.activities.TutorialVideoActivity;
import com.vk.quiz.api.DeviceRegistrar;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.camera.CameraFragment;
import com.vk.quiz.helpers.location.LocationController;
import com.vk.quiz.helpers.CoinActionTracker;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.OnboardActionHandler;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.StatTracker;
import com.vk.quiz.helpers.ValueHolder;
import com.vk.quiz.widgets.AlertDialogWrapper;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverRecyclerView;
import com.vk.quiz.widgets.CoinSpinner;
import com.vk.quiz.widgets.error.ErrorContract;
import com.vk.quiz.widgets.error.ErrorView;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kit.KitFragment;
import models.PromoAction;
import models.QuizGameInfoModel;
import models.StreamModel;
import models.UserModel;
import models.battle.BattleGameModel;
import models.onboarding.OnboardAction;

import org.json.JSONArray;
import ui.battle.history.BattleHistoryFragment;
import ui.shop.CoinShopFragment;
import ui.strike.StrikeFragment;

/**
 * recyclerView, errorView, coinSpinner and presenter are first assigned in createContentView, so
 * methods that can run before it, or after onDestroyView, guard against null or bail out early.
 */
public class QuizMainFragment extends KitFragment implements QuizMainContract.MainView {

    private QuizMainContract.Presenter presenter;

    private RecyclerView recyclerView;
    private QuizGameInfoModel gameInfo;
    private ErrorView errorView;
    private CoinSpinner coinSpinner;

    /**
     * Flips to true the first time loadStream reaches its tracker step, whether or not the lookup
     * succeeded, and is never reset for this instance.
     */
    private boolean trackerParamsSet;

    /**
     * Singletons fetched when the fragment object is constructed; sceneService opens streams and
     * is restarted by loadStream whenever it cannot render the data.
     */
    SceneService sceneService = SceneService.getInstance();
    DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance();
    GiftManager giftManager = GiftManager.QuizGameInfoFactory.getInstance();

    /**
     * Holds the latest missed-battles check, which is started only from the first loadStream of
     * this instance and only when the game has not started.
     */
    private CheckMissedBattlesRequest missedBattlesRequest = null;

    // The leaderboard on screen
    private int leaderboardType = 1;
    // Adapter position where leaderboard rows are inserted
    private int insertPosition = 0;
    // Cached leaderboard rows for each tab
    private List<QuizItem> weekItems = new ArrayList<>();
    private List<QuizItem> allItems = new ArrayList<>();

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "QUIZ_MAIN_VIEW";
    }

    @Override
    public void setPresenter(QuizMainContract.Presenter object) {
        bindPresenter(object);
    }

    /**
     * Static, so it is shared by every instance of this fragment within the process; showStream
     * sets it, and loadStream clears it when a later game info carries a different start time,
     * letting the next game's stream open once.
     */
    static boolean streamShown;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DebugLog.info(getClass().getName(), "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs a VK execute method and prefetches each URL in the returned array into the image cache,
     * so friend avatars are warm before rows draw them; a parse failure is routed to the
     * listener's own onError with null.
     */
    private void preloadFriendAvatars() {
        VKRequest req = new VKRequest("execute.getFriendsAvatars");
        req.addExtraParameter("func_v", 2);
        req.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONArray urls = response.json.getJSONArray("response");
                    for (int i = 0; i < urls.length(); i++) {
                        CleverImage.prefetch(urls.getString(i));
                    }

                } catch (Throwable ignore) {
                    onError(null);
                }
            }
        });
    }

    /**
     * Shows the after-game promo dialog at most once per set flag: the flag key is removed before
     * promos are even checked, so it is consumed even when there are no promos or no
     * "after_game_modal" entry.
     */
    private void showAfterGamePromo() {
        if (KeyValueStore.getInstance().get("show_promo_after_game") == null) {
            return;
        }
        HashMap<String, Object> promos = (HashMap<String, Object>) KeyValueStore.getInstance().get("promos");
        KeyValueStore.getInstance().remove("show_promo_after_game");
        if (promos != null) {
            final PromoAction promoAction = (PromoAction) promos.get("after_game_modal");
            if (promoAction == null) {
                return;
            }
            SpannableStringBuilder neutral = new SpannableStringBuilder();
            String text = promoAction.getButtonText();
            neutral.append(text);
            // Only the first "[coin]" marker is replaced: an ImageSpan with the 12dp coin drawable
            // covers its six characters. For "Get 10 [coin]" coinPos is 7 and the span covers 7 to
            // 13, the end of the text.
            int coinPos = text.indexOf("[coin]");
            if (coinPos >= 0) {
                Drawable coinIcon = ContextCompat.getDrawable(getContext(), R.drawable.coin_16);
                int size = QuizUtils.dpToPx(12f);
                coinIcon.setBounds(0, 0, size, size);
                ImageSpan coinSpan = new ImageSpan(coinIcon, ImageSpan.ALIGN_BASELINE);
                // 6 is [coin] length
                neutral.setSpan(coinSpan, coinPos, coinPos + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            AlertDialogWrapper.DialogBuilder builder = new AlertDialogWrapper.DialogBuilder(getContext())
                    .setTitle((CharSequence) promoAction.getTitle())
                    .setMessage(promoAction.getText())
                    .setNeutralButton(neutral, new AlertDialogWrapper.ButtonCallback() {
                        @Override
                        public void onResult(int which) {
                            QuizUtils.openUrl(getContext(), promoAction.getActionData());
                        }
                    })
                    .setTag(promoAction.getIcon())
                    .setBackgroundTint(promoAction.getBackgroundColor())
                    .setTheme(promoAction.getTextColor() == Color.WHITE ? 2 : 1)
                    .setLightNeutral(true);
            builder.show();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DebugLog.info(getClass().getName(), "savedInstanceState=" + savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.info(getClass().getName(), "");
        // Written with the synchronous put each time the fragment starts, so the stored value is
        // false before any later step of this start reads it.
        PreferenceCache.getInstance().putBooleanSync("need_close_see", false);
    }

    /**
     * Counts calls in the "request_star_2" preference and shows the rating dialog only when the
     * stored count before incrementing is 4, i.e. on the fifth call. Stored 4 writes 5 and passes
     * 4 > 3 && 4 < 5; stored 5 writes 6 and returns, so later calls only bump the counter.
     */
    private void showRequestStarDialog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int numStart = preferences.getInt("request_star_2", 0);
        preferences.edit().putInt("request_star_2", numStart + 1).apply();

        if (!(numStart > 3 && numStart < 5)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustomAnimateBackground);
        final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_request_star, null);

        // Not cancelable, so the dialog closes only through its store button or its cancel button.
        builder.setCancelable(false);
        builder.setView(rootView);
        final AlertDialog dialog = builder.show();
        rootView.findViewById(R.id.neutral_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the store app's market URI first; if starting that activity throws, for
                // example because no app handles the scheme, it opens the store's web page
                // instead, and the dialog closes either way.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("market://details?id=%s", getContext().getPackageName()))));
                } catch (Throwable ignored) {
                    QuizUtils.openUrl(getContext(), String.format("http://play.google.com/store/apps/details?id=%s", getContext().getPackageName()));
                }
                dialog.cancel();
            }
        });
        rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * Runs only once both the presenter and the list exist. It forwards to presenter.onResume when
     * game info has been loaded and to presenter.onDestroy when none has arrived yet.
     */
    private void refreshPresenter() {
        if (presenter == null || recyclerView == null) {
            return;
        }

        if (gameInfo != null) {
            presenter.onResume();
        } else {
            presenter.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing below runs while the fragment is hidden or detached, so the presenter is not
        // refreshed and rows are not re-bound in that state.
        if (isHidden() || !isAdded()) {
            DebugLog.error("QuizMainView", (isAdded() ? "is_added" : "") + " " + (isHidden() ? "is_hidden" : ""));
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            DebugLog.error("QuizMainView", "activity = null");
            return;
        }
        View view = getView();
        if (view != null) {
            // Posted to the view so the presenter refresh runs on a later main-thread pass instead
            // of inside onResume itself.
            view.post(new Runnable() {
                @Override
                public void run() {
                    refreshPresenter();
                }
            });
        } else {
            DebugLog.error("QuizMainView", "view == null");
        }
        // The cast requires the host activity to be MainActivity; with any other host it throws
        // here.
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.startBackgroundAnimation();
        DebugLog.info(getClass().getName(), "");
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Re-binds the rows from the cached game info on every resume, so they reflect state that
        // changed while the screen was paused.
        updateItemsIfLoaded();
        DebugLog.error("QuizMainView", "onResume()");
    }

    private void updateItemsIfLoaded() {
        if (gameInfo != null) {
            updateItems(gameInfo);
        }
    }

    /**
     * After the super call, it pauses the presenter and stops the host background animation; both
     * are skipped once the activity is gone.
     */
    @Override
    public void onPause() {
        DebugLog.error("QuizMainView", "onPause");
        super.onPause();
        if (getActivity() == null) {
            return;
        }
        if (presenter != null) {
            presenter.onPause();
        }
        final FragmentActivity activity = getActivity();
        ((MainActivity) activity).setBackgroundAnimating(false);
        DebugLog.info(getClass().getName(), "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLog.info(getClass().getName(), "");
        QuizMainContract.Presenter presenter = this.presenter;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Uses the presenter created in createContentView and then clears it, so presenter calls that
     * check for null (onHiddenChanged, refreshPresenter, onPause) do nothing until a new view is
     * created.
     */
    @Override
    public void onDestroyView() {
        presenter.onStop();
        presenter = null;
        super.onDestroyView();
    }

    /**
     * Registered for the coins action in createContentView and unregistered in onDestroy; each
     * broadcast re-binds the adapter rows from the cached game info, or does nothing if none is
     * loaded.
     */
    private BroadcastReceiver coinsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateItemsIfLoaded();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (coinsReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(coinsReceiver);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // Every loading change hides the error view first, so a retry that starts loading clears
        // the error shown before it.
        errorView.setVisibility(View.GONE);
        // We don't need spinner if there is cached game info
        if (loading && gameInfo == null) {
            coinSpinner.start();
        } else {
            coinSpinner.stop();
        }
    }

    public void bindPresenter(QuizMainContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Opens the stream only when ValueHolder.value is positive, the fragment is attached, and
     * either no stream was shown yet or force is set. streamShown is set only when the host is
     * MainActivity, and the scene service receives the id combined from video and owner.
     */
    @Override
    public void showStream(int ownerId, int videoId, boolean force) {
        // force = true if we want to show stream immediately after user confirmed he wants to join game
        if (ValueHolder.value <= 0 || !isAdded() || (streamShown && !force)) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            streamShown = true;
            ((MainActivity) activity).setBackgroundAnimating(false);
            String streamId = StreamModel.combineId(videoId, ownerId);
            sceneService.showStream(streamId);
        }
    }

    /**
     * Written by the anytime row's "disable_refresh" action; while true, updateItems leaves that
     * row unbound. Volatile, so a write is visible to later reads on any thread.
     */
    volatile boolean disableRefresh = false;

    @Override
    public void showError(int title, final int description, final ErrorContract.RetryListener listener) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // When cached data is on screen and there is a retry, no error view is shown. The retry
        // runs after 5 s, and it first checks again that the fragment is still attached.
        if (gameInfo != null && listener != null) {
            Live.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    listener.onRetry();
                }
            }, 5000);
        } else {
            // Reached with no cached data or no retry listener; a zero description id passes null
            // instead of a string, and the list fades out over 200 ms until a successful
            // loadStream fades it back in over 400 ms.
            errorView.setVisibility(View.VISIBLE);
            errorView.showError(getString(title), description == 0 ? null : getString(description), listener);
            if (recyclerView != null) {
                recyclerView.animate().alpha(0f).setDuration(200).start();
            }
        }
    }

    /**
     * When shown again it asks the presenter for a non-forced load and fades the host background
     * in; hiding fades it out. Both branches cast the activity to MainActivity.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (presenter != null) {
                presenter.loadIfNeeded(false);
            }
            ((MainActivity) getActivity()).getBackgroundView().fadeIn();
        } else {
            ((MainActivity) getActivity()).getBackgroundView().fadeOut();
        }
    }

    /**
     * Reflects only the fragment's hidden flag, not whether it is resumed or attached; isViewAdded
     * covers attachment.
     */
    @Override
    public boolean isVisibleToUser() {
        return !isHidden();
    }

    @Override
    public boolean isViewAdded() {
        return isAdded();
    }

    // Returns the leaderboard used by current tab as a list of QuizItem that can be inserted into RecyclerView
    private List<QuizItem> getItemsForTab(int tab) {
        List<QuizItem> result = null;
        switch (tab) {
            case Tabs.WEEK:
                result = weekItems;
                break;
            case Tabs.ALL:
                result = allItems;
                break;
            default:
                break;
        }
        // An unknown tab gives a fresh empty list rather than null, so selectTab can insert it
        // without a check.
        return result == null ? new ArrayList<QuizItem>() : result;
    }

    // Returns ordinary list of UserModels used by current tab
    private List<UserModel> getLeaderBoard(int tab, QuizGameInfoModel gameInfo) {
        List<UserModel> result = null;
        switch (tab) {
            case Tabs.WEEK:
                result = gameInfo.getWeekLeaderBoard();
                break;
            case Tabs.ALL:
                result = gameInfo.getAllLeaderBoard();
                break;
            default:
                break;
        }
        // Also covers game info with no board for the tab: the result then has size 0, which
        // updateItems treats as nothing to bind and loadStream compares as a row count.
        return result == null ? new ArrayList<UserModel>() : result;
    }

    /**
     * Reached only when the missed-battles check reports true; after 500 ms on the Live handler it
     * calls BattleHistoryFragment's newInstance with true.
     */
    private void enableBattleHistory() {
        Live.postDelayed(new Runnable() {
            @Override
            public void run() {
                BattleHistoryFragment.Companion.newInstance(true);
            }
        }, 500);
    }

    @Override
    public void loadStream(final QuizGameInfoModel gameInfo) {
        // The data cannot be shown without the list or the activity, so it logs which one is
        // missing and restarts the scene service; gameInfo is left unchanged.
        if (recyclerView == null || getActivity() == null) {
            DebugLog.error("QuizMainView", (recyclerView == null ? "recycler=null" : "") + " " + (getActivity() == null ? "activity=null" : ""));
            sceneService.start();
            return;
        }

        if (gameInfo.isNeedUpdate()) {
            // The error view is shown directly, so the store page opens only when the user
            // taps retry.
            this.gameInfo = gameInfo;
            errorView.setVisibility(View.VISIBLE);
            errorView.showError(getString(R.string.need_update), getString(R.string.update_app), new ErrorContract.RetryListener() {
                @Override
                public void onRetry() {
                    QuizUtils.openUrl(getActivity(), "https://play.google.com/store/apps/details?id=com.vk.quiz");
                }
            });
            return;
        }

        // Leaderboard caches are refreshed before any row is bound, so a later selectTab inserts
        // the new rows; a null or empty board keeps the previous cache for that tab.
        updateLeaderboards(gameInfo.getWeekLeaderBoard(), gameInfo.getAllLeaderBoard());
        recyclerView.animate().alpha(1f).setDuration(400).start();

        // True only on the first load of this fragment instance that gets past the update check.
        if (!(this.gameInfo != null)) {
            // Check for missed battles
            if (!gameInfo.getStatus().equals("started")) {
                // The missed-battles check runs only for games not in the "started" status; its
                // error callback does nothing.
                missedBattlesRequest = new CheckMissedBattlesRequest();
                missedBattlesRequest.executeAsync(new ApiRequest.RequestListener<Boolean>() {
                    @Override
                    public void onComplete(Boolean result) {
                        if (result) {
                            enableBattleHistory();
                        }
                    }

                    @Override
                    public void onError(ApiException exception) {

                    }
                });
            }

            // Scheduling onboarding
            scheduleOnboarding();

        } else {
            // Leaderboard structure changed, so we just reset the whole list
            if (gameInfo.isNewLeaderboard() && getLeaderBoard(leaderboardType, this.gameInfo).size() != getLeaderBoard(leaderboardType, gameInfo).size()) {
                // A rebuild happens only when the server flags a new leaderboard and the current
                // tab's row count differs, e.g. 10 cached against 15 incoming. Dropping the
                // adapter makes updateItems below call buildAdapter, which recomputes
                // insertPosition.
                QuizMainAdapter adapter = (QuizMainAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.clearItems();
                }
                recyclerView.setAdapter(null);
            }
            // A different start time means another game, so streamShown is cleared and showStream
            // may open that stream once without force.
            if (this.gameInfo.getStartTime() != gameInfo.getStartTime()) {
                streamShown = false;
            }
        }


        // Runs before this.gameInfo is replaced, so the comparisons above use old against new;
        // from the next line on, the cached info is the incoming one.
        updateItems(gameInfo);

        this.gameInfo = gameInfo;

        // Stops here if the fragment lost its context while rows were bound, since the steps below
        // start activities and dialogs.
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // Only for games that are not started: the rating counter advances only when the user has
        // a first name, and the tutorial opens once when "no_stream" is 0, guarded by the
        // "tutorial_showed" preference.
        if (!this.gameInfo.getStatus().equals("started")) {
            if (!TextUtils.isEmpty(gameInfo.getFirstName())) {
                showRequestStarDialog();
            }

            Object noStream = this.gameInfo.getCustomVar("no_stream");
            if (((Integer) noStream == 0) && !PreferenceCache.getInstance().getBoolean("tutorial_showed", false)) {
                Intent i = new Intent(context, TutorialVideoActivity.class);
                i.putExtra("url", gameInfo.getTutorialVideoURL());
                context.startActivity(i);
                PreferenceCache.getInstance().putBoolean("tutorial_showed", true);
            }
        }
        // Called on every successful load, but it shows a dialog only when the after-game flag is
        // set.
        showAfterGamePromo();

        // This runs once per fragment instance. The flag is set even when the lookup throws, for
        // example on a non-numeric userId, so it is never retried. Sex 2 maps to gender value 1, and
        // any other value maps to 2.
        if (trackerParamsSet == false) {
            try {
                UserModel me = giftManager.getUser(Integer.valueOf(VKAccessToken.currentToken().userId));
                MyTrackerParams myTrackerParams = MyTracker.getTrackerParams();
                myTrackerParams.setGender(me.getSex() == 2 && me.getSex() != 0 ? 1 : 2);
                myTrackerParams.setCustomUserId(String.valueOf(me.getId()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            trackerParamsSet = true;
        }
    }

    /**
     * Checks "onboard_complete" now to avoid posting at all, and again inside the posted runnable
     * because the preference may change before it runs; the runnable also returns if the fragment
     * is no longer attached.
     */
    private void scheduleOnboarding() {
        if (!PreferenceCache.getInstance().getBoolean("onboard_complete", false)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAttached()) {
                        return;
                    }
                    if (!PreferenceCache.getInstance().getBoolean("onboard_complete", false)) {
                        // Request the onboarding screen
                        EventDispatcher.getInstance().dispatch(28);
                    }
                }
            });
        }
    }

    /**
     * Header rows go in a fixed order: banner, wheel unless "no_stream" is 1, anytime, promo
     * banner, get-coins, onboarding, and delimiter unless "no_stream" is 1. For example, with a
     * stream, no anytime, no promo, coins on and no onboarding, the rows are banner, wheel,
     * get-coins and delimiter, so insertPosition is 4.
     */
    private QuizMainAdapter buildAdapter(QuizGameInfoModel gameInfo) {
        if (gameInfo == null) {
            return null;
        }

        boolean noStream = (int) gameInfo.getCustomVar("no_stream") == 1;
        List<QuizItem> items = new ArrayList<>();
        items.add(new QuizItem(Items.BANNER));
        if (!noStream) {
            items.add(new QuizItem(Items.WHEEL, gameInfo));
        }
        if (gameInfo.isAnytimeEnabled()) {
            items.add(new QuizItem(Items.ANYTIME, gameInfo));
        }
        HashMap<String, Object> promos = (HashMap<String, Object>) KeyValueStore.getInstance().get("promos");
        if (promos != null && promos.containsKey("main_screen")) {
            items.add(new QuizItem(Items.PROMO_BANNER, promos.get("main_screen")));
        }
        // The get-coins row is left out only when both "no_coins" and "no_money" are nonzero;
        // either one being 0 adds it.
        if (((int) gameInfo.getCustomVar("no_coins") == 0) || ((int) gameInfo.getCustomVar("no_money") == 0)) {
            items.add(new QuizItem(Items.SHOT_GET_COINS, gameInfo));
        }
        if (gameInfo.getOnboardModels() != null && gameInfo.getOnboardModels().size() > 0) {
            items.add(new QuizItem(Items.ONBOARD, gameInfo));
        }
        if (!noStream) {
            items.add(new QuizItem(Items.DELIMITER, gameInfo));
        }

        // The index just past the header rows, where a type 8 item is placed and from which
        // selectTab removes and inserts user rows; it is recomputed on every rebuild, so it
        // matches the current header set.
        insertPosition = items.size();
        items.add(new QuizItem(8));

        QuizMainAdapter adapter = new QuizMainAdapter(getActivity(), items);

        // Actions are routed by row type and an order string; a null order is ignored, and
        // unmatched types or orders fall through without effect.
        adapter.setListener(new QuizMainAdapter.ItemClickListener() {
            @Override
            public void onItemAction(int itemType, String order, Object data) {
                if (order == null) {
                    return;
                }
                switch (itemType) {
                    case Items.BANNER:
                        if (order.equals("open_strike_progress")) {
                            StrikeFragment.Companion.show(null);
                        }
                        break;
                    case Items.WHEEL:
                        if (order.equals("join_game")) {
                            // force is true here, so tapping join bypasses streamShown and can
                            // reopen the stream; the ValueHolder and attachment checks still
                            // apply.
                            showStream(gameInfo.getOwnerId(), gameInfo.getVideoId(), true);
                        }
                        break;
                    // Coin shop actions
                    case 11:
                        if (order.equals("store")) {
                            CoinShopFragment.Companion.openPage(0);
                        } else if (order.equals("actions")) {
                            CoinShopFragment.Companion.openPage(1);
                        }
                        break;
                    case Items.ONBOARD:
                        // Each onboarding click with data is tracked first. "in_app" with URL
                        // "CAMERA_FRAGMENT" opens the camera directly, other in-app actions go to
                        // OnboardActionHandler, and "url" opens the model's link.
                        if (data != null) {
                            StatTracker.getInstance().trackEvent("banner_click");
                            OnboardAction model = (OnboardAction) data;
                            if (order.equals("in_app")) {
                                if (model.getUrl().equals("CAMERA_FRAGMENT")) {
                                    CameraFragment.show();
                                } else {
                                    OnboardActionHandler.handleAction(model, sceneService, getActivity());
                                }
                            } else if (order.equals("url")) {
                                QuizUtils.openUrl(getActivity(), model.getUrl());
                            }
                        }
                        break;
                    case Items.ANYTIME:
                        if (order.equals("accept_invite")) {
                            // data is cast by order: a BattleGameModel for "accept_invite", whose
                            // id starts the incoming battle, and a Boolean for "disable_refresh".
                            new BattleStartGameHelper(getActivity(), ((BattleGameModel) data).getId()).loadIncomingBattle();
                        } else if (order.equals("disable_refresh")) {
                            disableRefresh = (boolean) data;
                        }
                        break;
                    case Items.DELIMITER:
                        if(order.equals("open_camera")) {
                            CameraFragment.show();
                        }
                        break;
                }
            }
        });

        // The adapter is attached before it is returned, so updateItems binds rows on the list
        // already showing them; with no item animator, rebuilt rows appear without animation.
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);

        ((MainActivity) getActivity()).getBackgroundView().resetScroll();
        return adapter;
    }

    /**
     * Walks every adapter row and re-binds it by type, notifying each changed position. User rows
     * get board entries in order with 1-based ranks: with 3 entries and 5 user rows, rows get
     * ranks 1 to 3 and the last two keep their old data. Tabs rows receive this fragment itself as
     * data.
     */
    private void updateItems(QuizGameInfoModel gameInfo) {
        if (recyclerView == null || gameInfo == null) {
            return;
        }

        QuizMainAdapter adapter = (QuizMainAdapter) recyclerView.getAdapter();
        // With no adapter yet it builds and attaches one; buildAdapter returns null only for null
        // game info, which the guard above already excludes.
        if (adapter == null) {
            adapter = buildAdapter(gameInfo);
        }
        int leaderboardSize = getLeaderBoard(leaderboardType, gameInfo).size();
        int leaderboardIndex = 0;
        for (int i = 0; i < adapter.getItems().size(); i++) {
            QuizItem item = adapter.getItems().get(i);
            switch (item.getType()) {
                case Items.TABS:
                    item.setData(this);
                    adapter.notifyItemChanged(i);
                    break;
                case Items.USER:
                    // With an empty board for the current tab, user rows are left untouched
                    // instead of being cleared.
                    if (leaderboardSize > 0) {
                        if (leaderboardIndex < leaderboardSize) {
                            item.setData(getLeaderBoard(leaderboardType, gameInfo).get(leaderboardIndex), (leaderboardIndex + 1));
                            adapter.notifyItemChanged(i);
                        }
                        leaderboardIndex++;
                    }
                    break;
                case 3:
                case 9:
                case Items.SHOT_GET_COINS:
                case Items.BANNER:
                case Items.WHEEL:
                    item.setData(gameInfo);
                    adapter.notifyItemChanged(i);
                    break;
                case Items.ANYTIME:
                    // The anytime row is skipped while its own "disable_refresh" action has set
                    // disableRefresh.
                    if (!disableRefresh) {
                        item.setData(gameInfo);
                        adapter.notifyItemChanged(i);
                    }
                    break;

            }
        }
    }

    // User clicked on a tab. Swap leaderboard rows
    public void selectTab(int tab) {
        // Assumes createContentView has set recyclerView, and does nothing until an adapter
        // exists. Changing leaderboardType also decides which board updateItems binds to user rows
        // afterwards.
        QuizMainAdapter adapter = (QuizMainAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }

        // Remove all leader boards
        adapter.removeItemsByType(insertPosition, Items.USER);

        // Add the correct one
        leaderboardType = tab;
        List<QuizItem> items = getItemsForTab(leaderboardType);
        // The same cached QuizItem objects are inserted each time a tab is picked, so their ranks
        // are the ones assigned in updateLeaderboards.
        adapter.insertItems(insertPosition, items);
    }

    // Updates local cache
    private void updateLeaderboards(List<UserModel> weekLeaderBoard, List<UserModel> allLeaderBoard) {
        // Ranks are 1-based, so the first user of a board is built with rank 1. A null or empty
        // board skips its rebuild, so a tab never goes blank from one empty response.
        if (weekLeaderBoard != null && weekLeaderBoard.size() > 0) {
            weekItems = new ArrayList<>();
            for (int i = 0; i < weekLeaderBoard.size(); i++) {
                weekItems.add(new QuizItem(Items.USER, weekLeaderBoard.get(i), i + 1));
            }
        }
        if (allLeaderBoard != null && allLeaderBoard.size() > 0) {
            allItems = new ArrayList<>();
            for (int i = 0; i < allLeaderBoard.size(); i++) {
                allItems.add(new QuizItem(Items.USER, allLeaderBoard.get(i), i + 1));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a denial, an empty result or a request code other than
        // 125 does nothing, and a grant for 125 starts the current location controller.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            return;
        }
        if (requestCode == 125) {
            LocationController.getCurrent().start();
        }
    }

    /**
     * Assigns the fields the other methods depend on, then creates the presenter and registers the
     * coins receiver. errorView and coinSpinner are used without null checks in setLoading and
     * showError, so they are assigned before the presenter exists.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quiz_main_view, null, false);
        preloadFriendAvatars();

        // Navigation bar color is set only on API 21 and above, where the window call exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setNavigationBarColor(ContextCompat.getColor(getContext(), R.color.navigation_bar_color));
        }

        coinSpinner = (CoinSpinner) view.findViewById(R.id.coin_spinner);

        errorView = (ErrorView) view.findViewById(R.id.error_view);

        recyclerView = (CleverRecyclerView) view.findViewById(R.id.clever_recycler_view);

        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutAnimation(null);

        // Bottom padding is the default scale value and top padding the status bar height on API
        // 21 and above (0 below). clipToPadding is off, so rows scroll under the status bar.
        final int padding = (int) QuizUtils.getDefaultScale(getContext());
        final int statusPadding = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? (int) QuizUtils.getStatusBarHeight(getContext()) : 0;
        recyclerView.setPadding(0, statusPadding, 0, padding);
        recyclerView.setClipToPadding(false);
        // Each scroll delta is forwarded to the host's background view so it moves with the list;
        // buildAdapter resets that scroll on every rebuild.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ((MainActivity) getActivity()).getBackgroundView().onScrolled(recyclerView, dx, dy);
            }
        });

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Any presenter set earlier through setPresenter is replaced here; onDestroyView stops and
        // clears this one.
        presenter = new QuizMainPresenter(this, getActivity(), null);

        // The device registration call runs on every content view creation, not just once per
        // fragment.
        if (deviceRegistrar != null) {
            deviceRegistrar.registerDevice();
        }

        // The receiver is registered with the activity context here and unregistered in onDestroy
        // using getContext().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(coinsReceiver, new IntentFilter("com.vk.quiz.action.coins"));
        CoinActionTracker.getInstance().trackAction("enter_app", 0);

        return view;
    }

    // Leaderboard tabs
    public static class Tabs {
        /**
         * WEEK matches the initial value of leaderboardType, so the weekly board is the one bound
         * before any tab is picked.
         */
        public static final int WEEK = 1;
        public static final int ALL = 2;
    }

    // Adapter item types
    public static class Items {

        /**
         * Row type ids matched in buildAdapter, updateItems and the click listener; some rows
         * there use bare numeric types not listed here.
         */
        public static final int BANNER = 1;
        public static final int WHEEL = 2;
        public static final int TABS = 5;
        public static final int USER = 6;
        public static final int PROMO_BANNER = 12;
        public static final int ONBOARD = 15;
        public static final int SHOT_GET_COINS = 16;
        public static final int DELIMITER = 17;
        public static final int ANYTIME = 18;
    }
}
