package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.vk.quiz.fragments.quizmain.views.CountersView;

import org.junit.Test;


/** A6 buy a life with coins, A7 cash out or the minimum-sum notice, A8 the coin shop. */
public class CoinsTest extends MainScreenHarness {

    @Test
    public void buyALifeWithCoins() throws Exception {
        openMain();
        int coins = me().getInt("coins");
        click(in(row(CountersView.class), "lives_view"));
        View d = dialog();
        assertTrue(text(d), text(d).contains("Extra life") && text(d).contains("30"));
        click(in(d, "neutral_button"));
        idle(1500);
        assertEquals(2, me().getInt("lives"));
        assertEquals(coins - 30, me().getInt("coins"));
    }

    @Test
    public void moneyBelowTheMinimumShowsTheNotice() {
        openMain();
        click(in(row(CountersView.class), "money_view"));
        // The notice names the minimum payout sum (minimal_payout_sum: 3).
        assertTrue(text(dialog()), text(dialog()).contains("Нет денежного приза") && text(dialog()).contains("не меньше 3 ₽"));
    }

    @Test
    public void coinShopShowsExchangeAndEarnTabs() {
        openMain();
        click(in(row(CountersView.class), "clevers_view"));
        // The earn tab titles its sections; the exchange tab lists the gifts only, no section rows as gifts.
        waitShown("Best way to earn");
        assertTrue(screenText(), screenText().contains("Open the app") && screenText().contains("Golden frame") && !screenText().contains("Gift set"));
        click(view("exchange_button"));
        assertEquals(server.getBaseUrl() + "promo/invite", org.robolectric.Shadows.shadowOf(activity()).getNextStartedActivity().getDataString());
    }
}
