/*
 * Checks the main screen's coin and money counters against the server. One test spends the coins
 * through the API before opening the screen and expects both purchase dialogs to refuse. The other
 * plays a live game through control calls so the user wins money, and then expects the money tile
 * to open the cashout page in a WebView.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.vk.quiz.fragments.quizmain.views.CountersView;

import org.junit.Test;

/** Coin and money rules the counters rest on: too few coins for a life or a hint, money at the payout minimum. */
public class CoinRulesTest extends MainScreenHarness {

    @Test
    public void tooFewCoinsForALifeOrAHintShowsTheNotice() throws Exception {
        // The user spends the 120 coins on two 60-coin frames.
        for (int i = 0; i < 2; i++) api("streamQuiz.purchaseGift", "gift_id=7");
        openMain();
        for (String tile : new String[]{"lives_view", "friends_view"}) {
            // Both tiles are checked the same way: tap the tile, confirm the purchase, read the
            // next dialog, then close it.
            click(in(row(CountersView.class), tile));
            // The first neutral button confirms the purchase; the notice that follows appears in a
            // new dialog.
            click(in(dialog(), "neutral_button"));
            // The notice's text is the failure message, so a failed check shows what the dialog
            // said.
            String notice = text(dialog());
            assertTrue(notice, notice.contains(activity().getString(R.string.error_not_enough_coins)));
            click(in(dialog(), "neutral_button"));
        }
        // Neither purchase went through, so lives and hints both stay at 1.
        assertEquals(1, me().getInt("lives"));
        assertEquals(1, me().getInt("hints"));
    }

    @Test
    public void winningALiveGameLetsTheUserCashOut() {
        control("startGame");
        // Three questions; each is opened, answered for user 1001, and then moved past with a
        // second nextQuestion.
        for (int q = 0; q < 3; q++) {
            control("nextQuestion");
            control("friendAnswer?user_id=1001");
            control("nextQuestion");
        }
        control("endGame");
        control("planGame");
        openMain();
        CountersView counters = row(CountersView.class);
        // In the regex the dot matches any one character, so "75 000 ₽", "75.000 ₽" or "75,000 ₽"
        // all pass.
        assertTrue(((android.widget.TextView) in(counters, "money_counter")).getText().toString().matches("75.000 ₽"));
        click(in(counters, "money_view"));
        idle(1000);
        // The page stays hidden until it reports loaded, which no page does here.
        assertEquals("https://links.example/cashout", org.robolectric.Shadows.shadowOf(webView(activity().getWindow().getDecorView())).getLastLoadedUrl());
    }

    /**
     * Depth-first in child order, with no visibility check, because the page may stay hidden.
     */
    private static android.webkit.WebView webView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    private void api(String method, String query) throws Exception {
        // Calls the method on the test server directly with user 1001's token, skipping the app.
        java.net.URL u = new java.net.URL(server.getBaseUrl() + "method/" + method + "?access_token=tok-1001&v=5.98&" + query);
        try (java.io.InputStream in = u.openStream()) {
            // The call must answer with "response":1; any other body fails the test.
            assertTrue(new String(in.readAllBytes()).contains("\"response\":1"));
        }
    }
}
