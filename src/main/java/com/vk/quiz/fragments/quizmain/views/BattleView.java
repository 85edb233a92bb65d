/*
 * Shows the battle card of the main quiz list: incoming battle invitations as a collapsible
 * notification stack, a leaderboard that cycles on tap, the bonus game with a horizontal gift
 * picker and a row of winner slots, and a share promo. setData stores the game-info model and,
 * when it has a bonus game, rebuilds the gift adapter, game text, winners and limit state;
 * update() then applies notifications, the current leaderboard and the promo visibility. From
 * construction until onDetach the view listens for dispatcher codes 5 and 29. Dismissing an invite
 * sends a cancel request whose success broadcasts code 5, which removes that invite from the model
 * and the stack. Height animations mark the animated view's tag so overlapping calls are ignored.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;

import java.util.Iterator;
import java.util.List;

import api.ApiClient;
import api.ApiException;
import api.ApiRequest;
import app.net.CancelInvitationRequest;
import app.net.SelectGiftRequest;
import app.net.SharePostRequest;
import app.storage.SharedStore;
import kit.KitPopupView;
import ui.battle.gameloader.GameLoaderFragment;
import ui.battle.invite.InviteUserFragment;
import ui.notifications.NotificationsFragment;
import models.BattleLeaderboard;
import models.BattleScoreModel;
import models.CoinGiftModel;
import models.QuizGameInfoModel;
import models.UserModel;
import models.battle.BattleBonusGameModel;
import models.battle.BattleGameModel;

public class BattleView extends BaseItemView implements View.OnClickListener, EventDispatcher.EventListener {

    /**
     * Horizontal margin on each side of every winner slot, converted from dp once when the class
     * loads.
     */
    private static final int MARGIN = QuizUtils.dpToPx(4);
    /**
     * Width and height of each winner slot.
     */
    private static final int ICON_SIZE = QuizUtils.dpToPx(32);

    /**
     * Shared user store used to resolve user ids into names and photos for leaderboard rows and
     * winner avatars.
     */
    private SharedStore userRepository;
    private View            gmojiMain;
    private View            gmojiAbout;
    private View            t1;
    private View            t2;
    private TextView        ratingTitle;
    private TextView        changeRatingButton;
    private ViewGroup       opponentsLayout;
    private ViewGroup       leaderboardContainer;
    private CleverImage     gmojiImage;
    private TextView        gmojiTitle;
    private TextView        gmojiText;
    private CleverButton    gameButton;
    private LayoutInflater  inflater;
    private NotificationsStackView notificationStack;
    private RecyclerView    prizesRecycler;
    private ImageButton     notificationsButton;
    /**
     * Latest model from setData; null until the first call, and refreshNotifications and update()
     * skip their model-dependent work while it is null.
     */
    private QuizGameInfoModel gameInfo;
    private BattleBonusGameModel bonusGame;
    /**
     * Replaced only under the size rule in setData, so it may keep an older list than the current
     * model holds.
     */
    private List<CoinGiftModel> giftModels;
    /**
     * Filled from the first setData only; later models never replace the leaderboards shown here.
     */
    private List<BattleLeaderboard> leaderboards;
    /**
     * Holds the most recent cancel request; each dismissed invite overwrites it.
     */
    private CancelInvitationRequest inviteRequest = null;
    private View                    promoView;
    /**
     * -1 means not decided yet; the first setData sets it from the model's shared flag, after that
     * only the promo dialog changes it, and update() applies it only once it is 0 or more.
     */
    private int                     promoVisibility = -1;

    /**
     * -1 means no board drawn yet; showLeaderboard clamps it to 0, so the first update() draws the
     * first board.
     */
    private int selectedLeaderboard = -1;

    public BattleView(Context context, LayoutInflater inflater) {
        super(context);
        userRepository = SharedStore.Companion.getInstance();
        this.inflater = inflater;
        // Inflating with this view as the parent attaches the layout and returns this view, so
        // root and this are the same object.
        View root = inflater.inflate(R.layout.quiz_main_battle_view, this);
        setPadding(0, 0, 0, 0);

        ratingTitle = (TextView) root.findViewById(R.id.rating_title);
        ratingTitle.setOnClickListener(this);
        changeRatingButton = (TextView) root.findViewById(R.id.press_for_change_rating);
        changeRatingButton.setOnClickListener(this);
        leaderboardContainer = (ViewGroup) root.findViewById(R.id.leaderboard);
        gmojiMain = root.findViewById(R.id.gmoji_main);
        gmojiAbout = root.findViewById(R.id.gmoji_about);
        t1 = root.findViewById(R.id.t1);
        t2 = root.findViewById(R.id.t2);
        gameButton = (CleverButton) root.findViewById(R.id.game_button);
        opponentsLayout = (ViewGroup) root.findViewById(R.id.opponents_layout);
        gmojiImage = (CleverImage) root.findViewById(R.id.gmoji_image);
        gmojiText = (TextView) root.findViewById(R.id.gmoji_text);
        gmojiTitle = (TextView) root.findViewById(R.id.gmoji_title);
        notificationsButton = (ImageButton) root.findViewById(R.id.notifications_button);
        prizesRecycler = (RecyclerView) root.findViewById(R.id.prizes_recycler);
        // Gifts scroll sideways in a single row.
        prizesRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        promoView = root.findViewById(R.id.promo);
        promoView.findViewById(R.id.promo_button).setOnClickListener(this);

        notificationsButton.setOnClickListener(this);

        notificationStack = (NotificationsStackView) root.findViewById(R.id.notification_stack_view);
        notificationStack.setNotificationsStackListener(new NotificationsStackView.StackListener() {
            @Override
            public void onNotificationDismissed(BattleGameModel game) {
                // The invite is removed from the model before refreshing, so dismissing the last
                // invite collapses the stack right away instead of waiting for the server.
                if(gameInfo != null){
                    gameInfo.getBattleInvites().remove(game);
                }
                joinBattle(game);
                refreshNotifications();
            }

            @Override
            public void onNotificationClicked(BattleGameModel game) {
                // A tap is only passed up as an "accept_invite" action with the game; accepting
                // itself is left to the host listener.
                if(listener != null){
                    listener.onItemAction(getViewType(), "accept_invite", game);
                }
            }

            @Override
            public void onTouch(MotionEvent e) {
                if(listener != null){
                    // Press sends disable_refresh true and release sends false; other actions such
                    // as move or cancel send nothing.
                    if(e.getAction() == MotionEvent.ACTION_DOWN){
                        listener.onItemAction(getViewType(), "disable_refresh", true);
                    } else if(e.getAction() == MotionEvent.ACTION_UP){
                        listener.onItemAction(getViewType(), "disable_refresh", false);
                    }
                }
            }

            @Override
            public void onStackChanged() {
                refreshNotifications();
            }
        });

        findViewById(R.id.friends_invite).setOnClickListener(this);
        gameButton.setOnClickListener(this);
        // 5: invite removed, 29: battle onboarding
        EventDispatcher.getInstance().addListener(this, 5);
        // Both registrations must be matched by the removals in onDetach.
        EventDispatcher.getInstance().addListener(this, 29);
    }

    /**
     * Sends the cancel-invitation request for the game and reports disable_refresh true while it
     * runs, clearing it on both success and error. Only on success does it broadcast code 5 with
     * the game id, which onEvent here (and any other listener for code 5) uses to drop the invite.
     * A null game does nothing.
     */
    private void joinBattle(BattleGameModel game) {
        if(game == null){
            return;
        }

        if(listener != null){
            listener.onItemAction(getViewType(), "disable_refresh", true);
        }
        inviteRequest = new CancelInvitationRequest(game.getId());
        inviteRequest.executeAsync(new ApiRequest.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean data) {
                if(listener != null){
                    listener.onItemAction(getViewType(), "disable_refresh", false);
                }
                EventDispatcher.getInstance().dispatch(5, game.getId());
            }

            @Override
            public void onError(ApiException e) {
                if(listener != null){
                    listener.onItemAction(getViewType(), "disable_refresh", false);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters exactly the two codes added in the constructor.
        EventDispatcher.getInstance().removeListener(this, 5);
        EventDispatcher.getInstance().removeListener(this, 29);
    }


    /**
     * With one or more invites, fills the stack, expands it to the notification height plus top
     * padding, and gives the button a red background and 3 dp elevation. With none or a null list,
     * it collapses the stack and restores the bordered background with no elevation. setElevation
     * is only called on API 21 and later, where it exists.
     */
    private void refreshNotifications() {
        if(gameInfo == null){
            return;
        }
        List<BattleGameModel> invites = gameInfo.getBattleInvites();
        if(invites != null && invites.size() > 0){
            notificationStack.setNotifications(invites);
            animateShow(notificationStack, NotificationsStackView.notificationHeight + NotificationsStackView.stackTopPadding);
            notificationsButton.setBackgroundResource(R.drawable.circle_notifications_red);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                notificationsButton.setElevation(QuizUtils.dpToPx(3));
            }
        } else {
            animateHide(notificationStack, NotificationsStackView.notificationHeight + NotificationsStackView.stackTopPadding);
            notificationsButton.setBackgroundResource(R.drawable.circle_border_w);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                notificationsButton.setElevation(0);
            }
        }
    }

    /**
     * Runs only when the view is GONE and no animation owns it; tag 1 marks it busy so repeated
     * refreshes do nothing until the end listener clears the tag. The height grows from 0 to the
     * target over 300 ms, then the view fades in over 200 ms. Example: with a target of 120 px and
     * an animated value of 0.5, the height is 60 px.
     */
    private void animateShow(final View view, final float height) {

        if(view.getVisibility() == GONE && view.getTag() == null){
            view.setTag(1);
            view.setVisibility(VISIBLE);
            view.setAlpha(0);
        } else {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The height is zeroed before the first frame so the now-visible view does not appear at
        // full size for a moment.
        params.height = 0;
        view.setLayoutParams(params);

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (int) (height * val);
                view.setLayoutParams(params);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The tag is cleared when the fade starts, not when it ends, so a hide can begin
                // during the fade.
                view.animate().alpha(1).setDuration(200).start();
                view.setTag(null);
                super.onAnimationEnd(animation);
            }
        });
        anim.setDuration(300);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    /**
     * Runs only when the view is VISIBLE and not already animating. It shrinks the height from the
     * given value to 0 over 200 ms, then sets GONE and releases the tag; the height stays at 0
     * afterwards, and animateShow resets it anyway.
     */
    private void animateHide(final View view, final float height) {

        if(view.getVisibility() == VISIBLE && view.getTag() == null){
            view.setTag(1);
        } else {
            return;
        }

        ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (int) (height * val);
                view.setLayoutParams(params);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(GONE);
                view.setTag(null);
                super.onAnimationEnd(animation);
            }
        });
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    /**
     * data[0] must be the game-info model, since it is cast unchecked. The bonus-game parts are
     * rebuilt only when the model carries a bonus game; otherwise they keep their previous state.
     */
    @Override
    public void setData(QuizItem quizItem) {
        Object[] args = quizItem.getData();
        gameInfo = (QuizGameInfoModel) args[0];
        if (promoVisibility < 0) {
            promoVisibility = gameInfo.getBattlePostShared() ? View.GONE : View.VISIBLE;
        }
        if(leaderboards == null){
            leaderboards = gameInfo.getBattleLeaderboards();
        }

        if(gameInfo.getBattleBonusGameModel() != null){

            List<CoinGiftModel> anytimeGifts = gameInfo.getAnytimeGiftModels();
            // The adapter is rebuilt when there is no list yet, or when the new list is non-empty
            // and its size differs. Example: old 3 and new 4 rebuilds; old 3 and new 3 (even with
            // different gifts) keeps the old adapter; an empty new list keeps the old one.
            if (giftModels == null ||
                    (anytimeGifts != null && anytimeGifts.size() > 0 && anytimeGifts.size() != giftModels.size())) {
                giftModels = anytimeGifts;
                prizesRecycler.setAdapter(new GiftAdapter(giftModels));
            }

            // Assigned before the binders below, which all read it; the gift adapter also reads it
            // on each bind.
            bonusGame = gameInfo.getBattleBonusGameModel();
            bindGameInfo();
            rebuildWinners();
            updateLimitState();
        }
    }

    /**
     * Moves to the next board and wraps around. Example: with 3 boards and index 2 selected, 3
     * wraps to 0; from -1 it goes to 0.
     */
    private void selectNextLeaderboard(){
        if(leaderboards == null){
            return;
        }
        int index = selectedLeaderboard + 1;
        if(index >= leaderboards.size()){
            index = 0;
        }
        showLeaderboard(index);
    }

    /**
     * A negative index is clamped to 0. Rows are redrawn only when the index differs from the
     * current one and is in range, so the call from every update() with the same index costs
     * nothing. The switch button is shown only when there is more than one board.
     */
    private void showLeaderboard(int index){
        if(leaderboards == null || leaderboards.size() == 0){
            return;
        }

        if(index < 0){
            index = 0;
        }
        changeRatingButton.setVisibility(leaderboards.size() > 1 ? View.VISIBLE : View.GONE);
        if(selectedLeaderboard != index && index < leaderboards.size()){
            selectedLeaderboard = index;
            leaderboardContainer.removeAllViews();
            BattleLeaderboard leaderboard = leaderboards.get(selectedLeaderboard);
            ratingTitle.setText(leaderboard.getTitle());
            boolean userFound = false;

            // A missing user id becomes 0, which matches no listed score; a non-numeric id would
            // throw NumberFormatException.
            String userId = ApiClient.INSTANCE.getUserId();
            int id = 0;
            if(userId != null){
                id = Integer.parseInt(userId);
            }

            // Places follow list order, and the current user is marked found if their id appears
            // anywhere in the list.
            for(int i = 0; i < leaderboard.getUsers().size(); i++){
                BattleScoreModel score = leaderboard.getUsers().get(i);
                if(score.getUserId() == id){
                    userFound = true;
                }
                leaderboardContainer.addView(createLeaderboardRow(i, score));
            }

            // the current user is appended without a place if not in the list
            if(!userFound){
                BattleScoreModel userScore = new BattleScoreModel();
                userScore.setScore(leaderboard.getUserScore());
                userScore.setUserId(id);
                leaderboardContainer.addView(createLeaderboardRow(-1, userScore));
            }
        }
    }

    /**
     * Index -1 leaves the place text as the layout default; otherwise it shows index+1, so index 0
     * shows "1". The user is looked up by the score's id narrowed to int.
     */
    private View createLeaderboardRow(int index, BattleScoreModel score){
        View row = inflater.inflate(R.layout.battle_leaderboard_score, null);

        TextView indexText = (TextView) row.findViewById(R.id.index);
        TextView textName = (TextView) row.findViewById(R.id.name);
        TextView textScore = (TextView) row.findViewById(R.id.score);
        CleverImage image = (CleverImage) row.findViewById(R.id.image);

        if(index >= 0){
            indexText.setText(String.valueOf(index+1));
        }
        UserModel user = userRepository.getUser((int) score.getUserId());
        textName.setText(UserModel.CREATOR.combineNameShort(user));
        image.applyCircleStyle();
        image.loadSmallCached(user.getPhotoSmall());
        textScore.setText(String.valueOf(score.getScore()));

        return row;
    }

    /**
     * When the bonus-game limit is reached, the card background is removed and the prize list,
     * about text, t1, t2 and winners are hidden. Otherwise they are all shown again, so a later
     * model without the limit restores them.
     */
    private void updateLimitState() {
        int visibility = View.VISIBLE;
        if(bonusGame.getLimitReached()){
            gmojiMain.setBackground(null);
            visibility = View.GONE;
        } else {
            gmojiMain.setBackgroundResource(R.drawable.bg_white_supertransparent_rounded_28);
        }
        t1.setVisibility(visibility);
        t2.setVisibility(visibility);
        prizesRecycler.setVisibility(visibility);
        gmojiAbout.setVisibility(visibility);
        opponentsLayout.setVisibility(visibility);
    }

    /**
     * Clears the row and, when a winners array exists, adds getBonusGameAmount slots; slots past
     * the array's end get id 0 and become numbered placeholders. Example: amount 3 and winners
     * [11] gives user 11's avatar, then "2", then "3". With a null array, the row stays empty.
     */
    private void rebuildWinners() {
        opponentsLayout.removeAllViews();
        if(bonusGame.getCurrentWinners() != null){
            Integer[] winners = bonusGame.getCurrentWinners();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ICON_SIZE, ICON_SIZE);
            params.setMargins(MARGIN, 0, MARGIN, 0);

            for(int  i = 0; i < bonusGame.getBonusGameAmount(); i++){
                int winnerId = 0;
                if (i < winners.length) {
                    winnerId = winners[i];
                }
                View view = createWinnerView(winnerId, i);
                opponentsLayout.addView(view, params);
            }
        }
    }

    /**
     * A positive id gives a round avatar with the user's medium photo; 0 or less gives a round,
     * semi-transparent white number showing number+1.
     */
    private View createWinnerView(int id, int number){
        View view;
        if(id > 0){
            UserModel user = userRepository.getUser(id);
            CleverImage image = new CleverImage(getContext());
            image.applyCircleStyle();
            image.loadSmallCached(user.getPhotoMedium());
            view = image;
        } else {
            CleverTextView text = new CleverTextView(getContext());
            text.setGravity(Gravity.CENTER);
            text.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            text.setTextColor(0x99FFFFFF);
            text.setText(String.valueOf(number+1));
            text.setBackgroundResource(R.drawable.bg_round_d_w_aaa);
            view = text;
        }
        return view;
    }

    /**
     * The button label depends on whether the game is allowed. Re-enabling the button and
     * restoring full alpha undoes dimGameInfo, so this also ends a pending gift selection's dimmed
     * state.
     */
    private void bindGameInfo() {
        gmojiImage.loadWithoutDiskCache(bonusGame.getIconURL());
        gmojiTitle.setText(bonusGame.getTitle());
        gmojiText.setText(bonusGame.getText());
        if(bonusGame.getGameAllowed()){
            gameButton.setText(R.string.play_supergame);
        } else {
            gameButton.setText(R.string.play);
        }
        gameButton.setEnabled(true);

        gmojiImage.animate().alpha(1).start();
        gmojiTitle.animate().alpha(1).start();
        gmojiText.animate().alpha(1).start();
        gameButton.animate().alpha(1).start();
    }

    /**
     * Dims the game info and disables the button while a gift selection request runs. On error,
     * bindGameInfo undoes it; on success, the card stays dimmed until a later setData binds it
     * again.
     */
    private void dimGameInfo(){
        gmojiImage.animate().alpha(0.5f).start();
        gmojiTitle.animate().alpha(0.5f).start();
        gmojiText.animate().alpha(0.5f).start();
        gameButton.animate().alpha(0.5f).start();
        gameButton.setEnabled(false);
    }

    /**
     * Redraws the current leaderboard, or the first one when none has been drawn. The
     * friends-onboarding check runs even before any data has arrived.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void update() {
        if(gameInfo != null){
            refreshNotifications();
            showLeaderboard(selectedLeaderboard);
            if (promoVisibility >= 0) {
                promoView.setVisibility(promoVisibility);
            }
        }
        checkFriendsOnboarding();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rating_title:
            case R.id.press_for_change_rating:
                selectNextLeaderboard();
                break;
            case R.id.game_button:
                // Passes the current bonus-game model to the game loader.
                GameLoaderFragment.Companion.show(null, -1L, null, true, bonusGame);
                break;
            case R.id.notifications_button:
                NotificationsFragment.Companion.register();
                break;
            case R.id.promo_button:
                showPromoDialog();
                break;
            case R.id.friends_invite:
                InviteUserFragment.open();
                break;
        }
    }

    /**
     * Confirming fires the share request without waiting for its result, marks the model as
     * shared, and stores GONE so later update() calls keep the promo hidden. It then collapses the
     * promo from its current height. Cancel does nothing.
     */
    private void showPromoDialog() {
        new AlertDialog.Builder(getContext()).setMessage(R.string.post_battle_promo_text)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SharePostRequest().executeAsync();
                        gameInfo.setBattlePostShared(true);
                        promoVisibility = View.GONE;
                        animateHide(promoView, promoView.getHeight());
                    }
                })
                .show();
    }

    /**
     * The popup, anchored to the game button, keeps appearing on each code 29 event until its
     * continue button is tapped, since only that tap stores the flag.
     */
    private void showOnboarding() {
        if(!PreferenceCache.getInstance().getBoolean("onboard_battle", false)){
            KitPopupView popup = new KitPopupView(getContext());
            popup.show(getContext().getString(R.string.battle_game_title),
                    getContext().getString(R.string.battle_game_onboard),
                    getContext().getString(R.string.continue_text), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PreferenceCache.getInstance().putBoolean("onboard_battle", true);
                        }
                    }, findViewById(R.id.game_button));
        }
    }

    /**
     * Only records the friends-onboarding flag once a battle has finished and the flag is still
     * unset; this method displays nothing.
     */
    private void checkFriendsOnboarding() {
        if(PreferenceCache.getInstance().getBoolean("battle_finished", false)
                && !PreferenceCache.getInstance().getBoolean("onboard_battle_friends", false)){
            PreferenceCache.getInstance().putBoolean("onboard_battle_friends", true);
        }
    }

    /**
     * For code 5, data[0] must be the Long id of the invite. Every matching invite is removed from
     * the model, and the stack removal runs even when no model is set. Any exception, such as
     * missing or wrongly typed data, is caught and printed, so a bad event does not escape.
     */
    @Override
    public void onEvent(int code, Object... data) {

        try{
            if(code == 5){
                if(gameInfo != null){
                    List<BattleGameModel> invites = gameInfo.getBattleInvites();
                    if(invites != null && invites.size() > 0){
                        Iterator<BattleGameModel> iterator = invites.iterator();
                        while(iterator.hasNext()){
                            if(iterator.next().getId() == (Long)data[0]){
                                iterator.remove();
                            }
                        }
                    }
                }

                notificationStack.removeNotificationById((Long) data[0]);
            }

            if(code == 29){
                showOnboarding();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Binds the list given at construction; the selection marker appears on the gift whose id
     * equals the bonus game's selected gift id.
     */
    private class GiftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private List<CoinGiftModel> models;

        public GiftAdapter(List<CoinGiftModel> models) {
            this.models = models;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.battle_view_gift, parent, false);
            return new GiftViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GiftViewHolder gift = (GiftViewHolder) holder;
            CoinGiftModel model = models.get(position);
            gift.title.setText(model.getName());
            gift.image.loadSmallCached(model.getImage());
            gift.selector.setVisibility(model.getId() == bonusGame.getSelectedGiftId() ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return models.size();
        }

        private class GiftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            CleverImage image;
            View selector;
            TextView title;

            public GiftViewHolder(View itemView) {
                super(itemView);
                image = (CleverImage)itemView.findViewById(R.id.image);
                selector = itemView.findViewById(R.id.selector);
                title = (TextView)itemView.findViewById(R.id.text);
                itemView.setOnClickListener(this);
            }

            /**
             * Selects the gift optimistically: the card is dimmed, the previous id is saved, the
             * new id is stored and the list is redrawn at once so the marker moves. On success,
             * the main screen is flagged for reload and code 30 is broadcast with the gift id. On
             * error, the saved id is restored, the card is rebound and the list is redrawn.
             * Example: with 7 selected, tapping 9 moves the marker to 9, and a failure moves it
             * back to 7.
             */
            @Override
            public void onClick(View v) {
                dimGameInfo();
                int cur = bonusGame.getSelectedGiftId();
                final CoinGiftModel gift = models.get(getLayoutPosition());
                bonusGame.setSelectedGiftId(gift.getId());
                new SelectGiftRequest(gift.getId()).executeAsync(new ApiRequest.RequestListener<Boolean>() {
                    @Override
                    public void onComplete(Boolean data) {
                        KeyValueStore.getInstance().put("need_reload_main", true);
                        EventDispatcher.getInstance().dispatch(30, gift.getId());
                    }

                    @Override
                    public void onError(ApiException e) {
                        bonusGame.setSelectedGiftId(cur);
                        bindGameInfo();
                        notifyDataSetChanged();
                    }
                });
                notifyDataSetChanged();
            }
        }
    }
}
