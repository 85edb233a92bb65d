/*
 * Shows the coin balance with a plural-aware label over an animated coin layer; tapping logs an
 * event and opens the first coin-shop page. setData stores the model, update() binds the balance
 * and resumes the animation, and onDetach pauses it and resets the background flag so the
 * background is set again after reattaching.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.PluralStrings;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.levitatingcoins.CleverLevitatingCoins;

import models.QuizGameInfoModel;
import ui.shop.CoinShopFragment;

public class CoinsView extends BaseItemView {

    private QuizGameInfoModel gameInfo;
    private TextView balanceText;
    private TextView cleversText;
    private ViewGroup cardLayout;
    private CleverLevitatingCoins levitatingCoins;
    private PluralStrings formatter;
    /**
     * True once the card background has been set during the current attachment.
     */
    private boolean backgroundApplied;
    private boolean coinPromo;
    SceneService appConfig = SceneService.getInstance();
    /**
     * The coin-promo flag is read only from the first setData; later models never change it or the
     * background.
     */
    private boolean firstData = true;

    public CoinsView(Context context, LayoutInflater inflater) {
        super(context);
        inflater.inflate(R.layout.quiz_main_coins_view,this);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("coins_page_watched", 0);
                CoinShopFragment.Companion.openPage(0);
            }
        });

        balanceText = (TextView) findViewById(R.id.balance);
        cleversText = (TextView) findViewById(R.id.clevers_text);
        cardLayout = (ViewGroup) findViewById(R.id.card_layout);
        levitatingCoins = (CleverLevitatingCoins) findViewById(R.id.levitatin_coins);

        formatter = new PluralStrings("clevers_");
    }

    @Override
    public void setData(QuizItem quizItem) {
        Object[] data = quizItem.getData();
        QuizGameInfoModel old = gameInfo;
        gameInfo = (QuizGameInfoModel) data[0];
        if(firstData){
            coinPromo = gameInfo.isCoinPromoEnabled();
            firstData = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Paused here and resumed on every update(), so the animation only runs while the card is
        // being refreshed.
        levitatingCoins.onPause();
        backgroundApplied = false;
    }

    @Override
    public void update() {
        // Resumes the animation even before any data has arrived.
        levitatingCoins.onResume();

        if (gameInfo != null) {
            int coins = gameInfo.getCoinsCount();
            balanceText.setText(QuizUtils.formatNumber(coins));
            // The formatter chooses the plural string form from the count.
            cleversText.setText(formatter.format(coins));

            // The background is set once per attachment: the promo variant when the first model
            // enabled the coin promo, the plain one otherwise.
            if(!backgroundApplied){
                if(coinPromo){
                    cardLayout.setBackgroundResource(R.drawable.quiz_main_background_selector_super);
                } else {
                    cardLayout.setBackgroundResource(R.drawable.quiz_main_background_selector);
                }

                backgroundApplied = true;
            }
        }
    }
}
