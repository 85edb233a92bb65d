/*
 * Shows the player's lives, coins, money balance and friend-help counters as four tappable tiles,
 * filled from the QuizGameInfoModel given in setData. update() hides or shows tiles according to
 * the model's custom vars and writes the formatted counts. A tap on the friends or lives tile
 * offers a coin gift for purchase. A tap on the coins tile opens the coin shop. A tap on the money
 * tile opens cash-out or, below the threshold, explains why it can't.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.quiz.R;
import com.vk.quiz.fragments.invite.InviteFriendsFragment;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.BackoffConfig;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.GiftPurchaser;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.widgets.CleverTextView;
import com.vk.quiz.widgets.AlertDialogWrapper.ButtonCallback;
import com.vk.quiz.widgets.AlertDialogWrapper.DialogBuilder;

import models.CoinGiftModel;
import models.QuizGameInfoModel;
import ui.shop.CoinShopFragment;
import ui.webview.WebViewFragment;

public class CountersView extends BaseItemView implements View.OnClickListener, EventDispatcher.EventListener {
    private CleverTextView livesCounter;
    private CleverTextView cleversCounter;
    private CleverTextView moneyCounter;
    private CleverTextView friendsCounter;
    private View livesView;
    private View cleversView;
    private View moneyView;
    private View friendsView;
    private QuizGameInfoModel gameInfo;
    /**
     * Gift source read at construction; onClick asks it for gifts by the amounts 50 and 1.
     */
    private GiftManager gifts = GiftManager.QuizGameInfoFactory.getInstance();

    public CountersView(Context context, LayoutInflater inflater) {
        super(context);

        // Undoes the 8 dp side padding set by BaseItemView so the tiles span the full row.
        setPadding(0, 0, 0, 0);

        // Attaches the inflated layout directly to this view, so the findViewById calls below can
        // find the tiles.
        inflater.inflate(R.layout.quiz_main_counters, this, true);

        cleversCounter = (CleverTextView) findViewById(R.id.clevers_counter);
        livesCounter = (CleverTextView) findViewById(R.id.lives_counter);
        moneyCounter = (CleverTextView) findViewById(R.id.money_counter);
        friendsCounter = (CleverTextView) findViewById(R.id.friends_counter);
        cleversView = findViewById(R.id.clevers_view);
        livesView = findViewById(R.id.lives_view);
        moneyView = findViewById(R.id.money_view);
        friendsView = findViewById(R.id.friends_view);


        // All four tiles share this view's onClick, which branches on the view id.
        cleversView.setOnClickListener(this);
        moneyView.setOnClickListener(this);
        livesView.setOnClickListener(this);
        friendsView.setOnClickListener(this);
    }

    @Override
    public void setData(QuizItem item) {
        // Keeps only the first payload element; a null gameInfo makes update() do nothing.
        gameInfo = ((QuizGameInfoModel) item.getData()[0]);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update() {
        // Nothing is drawn until setData has supplied a model.
        if (gameInfo != null) {

            // The cast unboxes the value, so the no_stream, no_coins and no_money vars must all be
            // present. The coins and money tiles are only ever set to GONE here and never made
            // visible again.
            if ((int) gameInfo.getCustomVar("no_stream") == 1) {
                livesView.setVisibility(GONE);
                friendsView.setVisibility(GONE);
            } else {
                livesView.setVisibility(VISIBLE);
                friendsView.setVisibility(VISIBLE);
                livesCounter.setText(QuizUtils.formatNumber(gameInfo.getLivesCount()));
                friendsCounter.setText(QuizUtils.formatNumber(gameInfo.getFriendsHelpCount()));
            }

            if ((int) gameInfo.getCustomVar("no_coins") == 1) {
                cleversView.setVisibility(GONE);
            }

            if ((int) gameInfo.getCustomVar("no_money") == 1) {
                moneyView.setVisibility(GONE);
            }

            // The balance and coin texts are refreshed even when their tiles are hidden, so the
            // text is current if a tile is shown again.
            moneyCounter.setText(QuizUtils.formatNumber(gameInfo.getBalance()) + " ₽");
            cleversCounter.setText(QuizUtils.formatNumber(gameInfo.getCoinsCount()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.friends_view:
                // If no gift exists for this amount, the tap is ignored.
                CoinGiftModel friendsGift = gifts.getCoinGift(50);

                if (friendsGift == null) {
                    return;
                }

                new GiftPurchaser(getContext()).showPurchaseDialog(friendsGift);
                break;
            case R.id.clevers_view:
                // Logs the visit with rate 0, then opens the shop page at index 0.
                logEvent("coins_page_watched", 0);
                CoinShopFragment.Companion.openPage(0);
                break;
            case R.id.money_view:
                // cash out only when the balance reaches the configured minimum
                if (gameInfo != null && gameInfo.getBalance() >= BackoffConfig.getInstance().getMaxRetries())
                    openCashOut();
                else
                    showNoMoneyDialog();
                break;
            case R.id.lives_view:
                // Unlike the friends tile, a missing gift here opens the invite-friends screen
                // instead.
                CoinGiftModel lifeGift = gifts.getCoinGift(1);

                if (lifeGift == null) {
                    InviteFriendsFragment.showInviteScreen();
                    return;
                }

                new GiftPurchaser(getContext()).showPurchaseDialog(lifeGift);
                break;
        }
    }

    /**
     * Logs the cash-out event with rate 3 before opening the cash-out page in a web view.
     */
    private void openCashOut() {
        logEvent("cash_out", 3);
        WebViewFragment.Companion.open("https://links.example/cashout");
    }

    /**
     * Builds a two-button dialog: "more" opens the help page, and the negative button only
     * dismisses.
     */
    private void showNoMoneyDialog() {
        DialogBuilder builder = new DialogBuilder(getContext());

        builder.setIcon(R.drawable.emoji_72);
        builder.setTitle(R.string.no_money_title);
        // The threshold value is filled into the message text, so the user sees the same number
        // that onClick compares the balance against.
        builder.setMessage(String.format(getContext().getString(R.string.no_money_text), BackoffConfig.getInstance().getMaxRetries()));
        builder.setPositiveButton(R.string.more, new ButtonCallback() {
            @Override
            public void onResult(int button) {
                QuizUtils.openHelpPage(getContext());
            }
        });
        builder.setNegativeButton(R.string.ok_understood);
        builder.show();
    }

    /**
     * Empty, so events delivered to this view are ignored.
     */
    @Override
    public void onEvent(int event, Object... args) {
    }
}
