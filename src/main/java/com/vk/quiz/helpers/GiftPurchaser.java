/*
 * Lets the user spend coins on gifts, with special local handling for an extra life (gift id 1)
 * and friends' help (gift id 50). It takes a snapshot of the game info from GiftManager when
 * created and after each of those purchases. canBuyBonusLive checks that snapshot against gift 1's
 * price and a stored flag. showPurchaseDialog offers a choice between inviting friends and buying.
 * purchaseGift sends the purchase through StreamService, then updates local counts and sends a
 * local broadcast.
 */
package com.vk.quiz.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.api.StreamService;
import com.vk.quiz.fragments.invite.InviteFriendsFragment;
import com.vk.quiz.widgets.AlertDialogWrapper;

import models.CoinGiftModel;
import models.QuizGameInfoModel;

public class GiftPurchaser {
    private GiftManager coinRepository = GiftManager.QuizGameInfoFactory.getInstance();
    private StreamService giftRepository = StreamService.getInstance();
    private QuizGameInfoModel gameInfo;
    private Context context;
    private AlertDialogWrapper dialog;

    /**
     * Loads the game info and, through canBuyBonusLive, loads gift 1 into the gift field.
     */
    public GiftPurchaser(Context context) {
        this.context = context;
        refreshGameInfo();
        canBuyBonusLive();
    }

    private void refreshGameInfo() {
        gameInfo = coinRepository.getGameInfo();
    }

    private CoinGiftModel gift;

    /**
     * True only when gift 1 and the game info both exist, the coins cover the price, lives are
     * exactly 0, and "can_buy_bonus_live" in KeyValueStore is true. For example, 30 coins against
     * a price of 50 gives false. Each call also reloads gift.
     */
    public boolean canBuyBonusLive() {
        this.gift = coinRepository.getCoinGift(1);
        if (gift == null || gameInfo == null) {
            return false;
        }
        Boolean canBuyBonusLive = (Boolean)KeyValueStore.getInstance().get("can_buy_bonus_live");
        return !(gameInfo.getCoinsCount() < gift.getPrice() ||
                 gameInfo.getLivesCount() != 0 ||
                 canBuyBonusLive == null ||
                 !canBuyBonusLive.booleanValue());
    }

    public void purchaseGift(final CoinGiftModel gift) {
        if (gift == null) {
            return;
        }
        // Checks coins against the cached snapshot. A shortfall shows an error dialog and sends no
        // request.
        if (gameInfo.getCoinsCount() < gift.getPrice()) {
            new AlertDialogWrapper.DialogBuilder(context)
                    .setTitle(R.string.error_not_enough_coins)
                    .setIcon(R.drawable.emoji_72)
                    .setNeutralButton("OK")
                    .create().show();
            return;
        }

        if (giftRepository != null) {
            giftRepository.purchaseGift(gift).subscribeWith(new io.reactivex.observers.DisposableObserver<Object>() {
                @Override
                public void onNext(Object response) {
                    // Gift 1 adds a life and gift 50 adds friends' help; other ids change nothing
                    // locally. The snapshot is refreshed before the broadcast, so later checks in
                    // this object see the new counts.
                    if (gift.getId() == 1) {
                        coinRepository.addLife();
                        refreshGameInfo();
                        Intent i = new Intent("com.vk.quiz.action");
                        i.putExtra("action", "com.vk.quiz.action.purchase.life");
                        i.putExtra("gift", gift);
                        android.support.v4.content.LocalBroadcastManager.getInstance(Live.appContext).sendBroadcast(i);
                    } else if (gift.getId() == 50) {
                        coinRepository.addFriendsHelp();
                        refreshGameInfo();
                        Intent i = new Intent("com.vk.quiz.action");
                        i.putExtra("action", "com.vk.quiz.action.purchase.friendhelp");
                        i.putExtra("gift", gift);
                        android.support.v4.content.LocalBroadcastManager.getInstance(Live.appContext).sendBroadcast(i);
                    }
                }

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    public void showPurchaseDialog(final CoinGiftModel gift) {
        // Any open dialog is dismissed first, so only one is shown at a time.
        dismissDialog();

        dialog = QuizUtils.buildGiftDialog(context, gift, new AlertDialogWrapper.ButtonCallback() {
            @Override
            public void onResult(int i) {
                // The positive button opens the invite screen; any other result, including the
                // negative button, buys the gift.
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    InviteFriendsFragment.showInviteScreen();
                } else {
                    purchaseGift(gift);
                }
            }
        });

        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void release() {
    }
}
