package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vk.quiz.widgets.CleverViewPager;

import org.json.JSONObject;
import org.junit.Test;

/** L15, L17: the pages under the live game (chat and shop) and buying a gift in the shop. */
public class LivePagesTest extends LiveGameHarness {

    /** L15: the bottom-bar tabs switch between the comment page and the shop page; so does the ★ before the first question. */
    @Test
    public void tabsSwitchBetweenChatAndShop() {
        enterGame();
        CleverViewPager pager = (CleverViewPager) view("seeViewPager");
        tab(2);
        assertEquals(1, pager.getCurrentItem());
        tab(1);
        assertEquals(0, pager.getCurrentItem());
        click(view("get_bonuses_button"));        // the ★ shown until the first question opens the shop
        advance(1000);
        assertEquals(1, pager.getCurrentItem());
    }

    /** L17: the user taps a gift in the shop, confirms, and the server takes its price. */
    @Test
    public void shopGiftIsBoughtAfterConfirming() throws Exception {
        enterGame();
        tab(2);
        int coins = me().getInt("coins");
        click(find((android.view.View) row("title", "Golden frame").getParent().getParent(), "trade_button"));
        click(dialogView("neutral_button"));
        waitFor(() -> me().optJSONArray("owned_gifts") != null, 5000);
        assertEquals(7, me().getJSONArray("owned_gifts").getInt(0));
        assertEquals(coins - 60, me().getInt("coins"));
        idle(1500);                                // the shop reloads its gifts: the live shop's, not battle prizes
        assertFalse(screenText().contains("Sticker pack"));
    }

    private JSONObject me() {
        return state().optJSONArray("users").optJSONObject(0);
    }
}
