/*
 * Runs the shop page: it reads game info and the anytime gift list from the game store, drops the
 * life and friend-help gifts when they may not be bought, and feeds the result to a ShopAdapter.
 * Tapping a gift either dispatches event 9 for a friend help already held or opens a dialog whose
 * result buys the gift through the purchase service. A successful purchase updates the store,
 * broadcasts the purchase and the new coin balance, and reloads the gift list. createContentView
 * registers the event and broadcast listeners that onDestroyView removes.
 */
package com.vk.quiz.fragments.see.pages.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.StreamService;
import com.vk.quiz.helpers.CoinActionTracker;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.AlertDialogWrapper;

import java.util.List;

import io.reactivex.observers.DisposableObserver;
import kit.KitFragment;
import models.CoinGiftModel;
import models.QuizGameInfoModel;

public class ShopPageFragment extends KitFragment implements ShopAdapter.OnGiftClickListener, EventDispatcher.EventListener {
    GiftManager gameStore = GiftManager.QuizGameInfoFactory.getInstance();
    StreamService purchaseService = StreamService.getInstance();
    QuizRepository giftService = QuizRepository.getInstance();

    AlertDialogWrapper giftDialog;
    ShopAdapter adapter;

    RecyclerView recyclerView;
    /**
     * Local coin balance that purchaseGift checks prices against; it starts from gameInfo in
     * createContentView and is replaced by purchase results and event 13.
     */
    int coinsCount;
    QuizGameInfoModel gameInfo;

    private BroadcastReceiver liveReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getStringExtra("action");
                    // Every intent on the shared action carries its real kind in the action extra;
                    // only the liveingame kind rebuilds the list, while other kinds, including the
                    // purchase kinds sent by purchaseGift, change nothing here.
                    if(action.equals("com.vk.quiz.action.liveingame")) {
                        refreshGifts();
                    }
                }
            };

    public boolean shouldAddToBackStack() {
        return false;
    }

    private void setCoinsCount(int newCoinsCount) {
        this.coinsCount = newCoinsCount;
    }

    private void refreshGifts() {
        // Bails out when there is no context, the fragment is not added, or the view has not been
        // built yet, since the list needs the recycler view.
        if(getContext() == null || !isAdded() || recyclerView == null) return;
        List<CoinGiftModel> gifts = gameStore.getAnytimeCoinGifts();
        if(gifts == null) return;

        /** Remove LIFE and friend help options from shop if they can't be bought */
        boolean canBuyLife = canBuyLife();
        boolean canBuyFriendHelp = canBuyFriendHelp();
        // Removal happens on the list returned by getAnytimeCoinGifts itself, and i steps back
        // after each removal so the item shifted into slot i is still checked; e.g. [1, 50, 7]
        // with neither allowed drops 1 at i=0, rechecks slot 0 and drops 50, leaving [7].
        for (int i = 0; i < gifts.size(); i++) {
            CoinGiftModel gift = gifts.get(i);
            if(gift.getId() == 1) {
                if (!canBuyLife) {
                    gifts.remove(gift);
                    i--;
                }
            } else if(gift.getId() == 50){
                if (!canBuyFriendHelp) {
                    gifts.remove(gift);
                    i--;
                }
            }
        }

        //Update gift list
        if(adapter == null) {
            // The adapter is created on the first refresh that gets this far and reused
            // afterwards, so later calls only swap the list.
            adapter = new ShopAdapter(getContext(), gifts, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setGifts(gifts);
        }

        // Same test as in onGiftClick: help counts as enabled only when gameInfo exists, at least
        // one friend help is held and it is unused; a null gameInfo turns it off.
        boolean friendHelpEnabled = gameInfo != null && gameInfo.getFriendsHelpCount() > 0 &&
                !gameInfo.getFriendsHelpUsed();
        adapter.setFriendHelpEnabled(friendHelpEnabled);
    }

    private void loadGameInfo() {
        gameInfo = gameStore.getGameInfo();
    }

    private void dismissDialog() {
        if(giftDialog != null) {
            giftDialog.dismiss();
            giftDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissDialog();
        // Event 13 and the receiver are registered in createContentView, so they are removed here
        // to stop callbacks into a destroyed view.
        EventDispatcher.getInstance().removeListener(this, 13);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(liveReceiver);
    }

    /**
     * With a null gameInfo this allows the purchase; otherwise e.g. 0 lives with a null stored
     * flag gives false, as does 1 life with the flag true.
     */
    public boolean canBuyLife() {
        boolean allowed = true;

        /** A life can be bought only with no lives left and when the stored flag allows it */
        if(gameInfo != null) {
            Boolean canBuyBonusLive = (Boolean) KeyValueStore.getInstance().get("can_buy_bonus_live");
            int livesCount = gameInfo.getLivesCount();
            if(livesCount != 0 || canBuyBonusLive == null || !canBuyBonusLive){
                allowed = false;
            }
        }

        return allowed;
    }

    /**
     * With a null gameInfo this allows the purchase; otherwise a null or false stored flag refuses
     * it, and the lives count plays no part.
     */
    public boolean canBuyFriendHelp() {
        boolean allowed = true;

        /** Friend help can be bought only when the stored flag allows it */
        if(gameInfo != null) {
            Boolean canBuyFriendBonus = (Boolean) KeyValueStore.getInstance().get("can_buy_friend_bonus");
            if(canBuyFriendBonus == null || !canBuyFriendBonus) {
                allowed = false;
            }
        }
        return allowed;
    }

    /***
     * Purchase gift if the user has enough coins
     */
    public void purchaseGift(final CoinGiftModel gift) {
        if(gift == null) return;

        // E.g. 30 coins against a price of 50 shows the not-enough-coins dialog and sends no
        // request; an equal balance and price passes.
        if(coinsCount < gift.getPrice()) {
            new AlertDialogWrapper.DialogBuilder(getContext())
                    .setTitle(R.string.error_not_enough_coins)
                    .setIcon(R.drawable.emoji_72)
                    .setNeutralButton("OK")
                    .create().show();
            return;
        }

        if(purchaseService == null) return;
        // Both success and failure rebuild the list from the store and then request the available
        // gifts again, which triggers one more rebuild when they arrive.
        purchaseService.purchaseGift(gift).subscribeWith(new DisposableObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if(getContext() != null) {
                    Toast.makeText(getContext(), R.string.error_view_text, Toast.LENGTH_SHORT).show();
                }
                refreshGifts();
                loadGifts();
            }

            @Override
            public void onNext(Object result) {
                // Only ids 1 and 50 change local game state, and gameInfo is reloaded before the
                // broadcast so canBuyLife, canBuyFriendHelp and the friend-help flag see the new
                // values in the following refreshGifts.
                if(gift.getId() == 1) {
                    gameStore.addLife();
                    loadGameInfo();
                    Intent intent = new Intent("com.vk.quiz.action");
                    intent.putExtra("action", "com.vk.quiz.action.purchase.life");
                    intent.putExtra("gift", gift);
                    LocalBroadcastManager.getInstance(Live.appContext).sendBroadcast(intent);
                } else if(gift.getId() == 50) {
                    gameStore.addFriendsHelp();
                    loadGameInfo();
                    Intent intent = new Intent("com.vk.quiz.action");
                    intent.putExtra("action", "com.vk.quiz.action.purchase.friendhelp");
                    intent.putExtra("gift", gift);
                    LocalBroadcastManager.getInstance(Live.appContext).sendBroadcast(intent);
                }

                // The purchase result is cast to Integer and taken as the new balance, which is
                // stored and then passed to broadcastCoinReward.
                int newCoins = (Integer) result;
                setCoinsCount(newCoins);
                CoinActionTracker.broadcastCoinReward(null, 0, coinsCount, null, false);
                refreshGifts();
                loadGifts();
            }

            @Override
            public void onComplete() {

            }
        });
    }


    private void loadGifts() {
        giftService.loadAvailableGifts().subscribeWith(new DisposableObserver() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(Object result) {
                // The loaded list is not used directly; refreshGifts reads the anytime gifts from
                // gameStore again.
                List<CoinGiftModel> gifts = (List<CoinGiftModel>)result;
                onGiftsLoaded(gifts);
            }

            public void onGiftsLoaded(List<CoinGiftModel> gifts) {
                refreshGifts();
            }
        });
    }

    @Override
    public void onGiftClick(final CoinGiftModel gift) {
        if(getContext() == null || !isAdded()) return;

        //If friend help is already available, dispatch it instead of purchasing.
        if(gift.getId() == 50 && gameInfo != null && gameInfo.getFriendsHelpCount() > 0 && !gameInfo.getFriendsHelpUsed()) {
            EventDispatcher.getInstance().dispatch(9, gift);
            return;
        }

        // Closing any open dialog first keeps at most one gift dialog referenced, so onDestroyView
        // can dismiss it.
        dismissDialog();
        giftDialog = QuizUtils.buildGiftDialog(getContext(), gift, new AlertDialogWrapper.ButtonCallback() {
            @Override
            public void onResult(int arg) {
                // The arg value is not checked here, so each onResult call starts purchaseGift
                // with the tapped gift.
                purchaseGift(gift);
            }
        });
        giftDialog.show();
    }

    @Override
    public void onEvent(int eventType, Object... eventArgs) {
        if(eventType == 13) {
            // Event 13 is expected to carry a Bundle as its first argument; a missing new_balance
            // key sets the balance to 0.
            Bundle extras = (Bundle)eventArgs[0];
            int newCoinsCount = extras.getInt("new_balance", 0);
            setCoinsCount(newCoinsCount);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.clevers_page, null);
        recyclerView = (RecyclerView)contentView.findViewById(R.id.recycler_view);
        // The third argument reverses the layout, so item 0 sits at the bottom and later gifts
        // stack above it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);

        //Set event handler
        EventDispatcher.getInstance().addListener(this, 13);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(liveReceiver, new IntentFilter("com.vk.quiz.action"));

        // gameInfo must load before refreshGifts because the buy checks and the friend-help flag
        // read it; when it is null, coinsCount keeps its previous value.
        loadGameInfo();

        if(gameInfo != null) {
            setCoinsCount(gameInfo.getCoinsCount());
        }

        // update gifts list
        refreshGifts();
        return contentView;
    }

    @Override
    public String getScreenName() {
        return "SeeShopPage";
    }
}
