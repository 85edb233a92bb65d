/*
 * Turns named user actions into coin rewards. trackAction looks up a coin rule for the action and
 * asks the server to record it. On success it stores the new balance and broadcasts the reward.
 * The static helpers announce gifts, rewards and spent coins, either as EventDispatcher event
 * codes or as a local broadcast intent. getInstance lazily creates one shared tracker without any
 * locking.
 */
package com.vk.quiz.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.vk.quiz.Live;
import com.vk.quiz.api.GiftManager;
import com.vk.quiz.api.QuizRepository;

import models.CoinActionResponseModel;
import models.CoinGiftModel;
import models.CoinRuleModel;

public class CoinActionTracker {
    private static CoinActionTracker instance;
    QuizRepository api = QuizRepository.getInstance();
    GiftManager coinRepository = GiftManager.QuizGameInfoFactory.getInstance();

    /**
     * Holds only the observer of the latest request; each trackAction call overwrites it.
     */
    private io.reactivex.observers.DisposableObserver<CoinActionResponseModel> subscription;

    public static CoinActionTracker getInstance() {
        if (instance == null) {
            instance = new CoinActionTracker();
        }

        return instance;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. The gift event 6 then fires 900 ms later on that
     * thread.
     */
    public static void notifyGiftReceived(CoinGiftModel gift) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.getInstance().dispatch(6, new Object[]{gift});
            }
        }, 900);
    }

    /**
     * Listeners of event 13 receive a single Bundle and read the keys "type", "prize", "text",
     * "new_balance" and "can_be_shown" from it.
     */
    public static void broadcastCoinReward(String actionCategory, int coinAmount, int resultCoinCount, String resultText, boolean affectsCurrentGame){
        Bundle args = new Bundle();
        args.putString("type", actionCategory);
        args.putInt("prize", coinAmount);
        args.putString("text", resultText);
        args.putInt("new_balance", resultCoinCount);
        args.putBoolean("can_be_shown", affectsCurrentGame);

        EventDispatcher.getInstance().dispatch(13, new Object[]{args});
    }

    /**
     * The broadcast goes only to receivers registered in this process through
     * LocalBroadcastManager. They match on the "com.vk.quiz.action.coins" action and tell the
     * spend apart by the "action" extra.
     */
    public static void broadcastCoinsSpent(int sum, int newBalance){
        Intent i = new Intent("com.vk.quiz.action.coins");
        i.putExtra("action", "com.vk.quiz.action.coins.spent");
        i.putExtra("sum", sum);
        i.putExtra("new_balance", newBalance);
        android.support.v4.content.LocalBroadcastManager.getInstance(Live.appContext).sendBroadcast(i);
    }

    public void trackAction(final String action, int extraInfo) {
        final CoinRuleModel model = coinRepository.getCoinRule(action, extraInfo);

        // No rule for this action and extra info means no request is made and nothing is rewarded.
        if (model == null) {
            return;
        }

        subscription = api.loadCoinAction(model.getId()).subscribeWith(new io.reactivex.observers.DisposableObserver<CoinActionResponseModel>() {
            @Override
            public void onNext(CoinActionResponseModel response) {
                if (response.isSuccess()) {
                    int balance = response.getBalance();
                    int prize = response.getPrize();
                    String notificationText = response.getNotificationText();

                    // A negative balance from the server is ignored: neither the stored count nor
                    // the broadcast is updated, so a response with balance -1 changes nothing.
                    if (balance >= 0) {
                        coinRepository.setCoinsCount(balance);
                        broadcastCoinReward(action, prize, balance, notificationText, response.getCanBeShownDuringGame());
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed request is only logged; the stored balance is left as it was.
                String message = "Action event tracker error: " + action;
                DebugLog.info("Track event", message);
                QuizUtils.noop(message);
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
