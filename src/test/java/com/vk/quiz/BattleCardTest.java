/*
 * Tests of the main battle card on AppHarness: the missed-battles summary, the history list, the
 * super-game prize, the promo post, the leaderboard and the onboarding hints. Most tests sign in,
 * close the summary with continue_button and then act on the card. They check results either on
 * screen or in the server's state JSON from control("state"). Waiting goes through the local
 * await, which advances the main looper on each poll and dumps the view tree when it times out.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.host.AppHarness;
import com.vk.quiz.widgets.CleverImage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** B11–B16: battle history, missed battles, the super-game prize, the promo post, leaderboards and hints on the main card. */
public class BattleCardTest extends AppHarness {



    @Test
    public void battlesFinishedWhileAwayShowSummaryAndAreMarkedSeen() {
        startSignedIn();
        // The seeded battle finished while the user was away, so its summary shows on sign-in. The
        // server then records it as seen by user 1001, and continue_button closes the summary.
        await(() -> find("continue_button") != null && screenText().contains("Egor K."), 5000);
        assertTrue(screenText().contains("1 победа"));
        await(() -> control("state").contains("\"seen_by\":[1001]"), 5000);
        click(view("continue_button"));
        await(() -> find("continue_button") == null, 3000);
    }

    @Test
    public void battleHistoryListsFinishedAndPendingBattles() {
        startSignedIn();
        // History is reached through the friends invite screen, and it must list both finished and
        // pending battles.
        click(view("continue_button"));
        click(view("friends_invite"));
        await(() -> find("history") != null, 5000);
        click(view("history"));
        await(() -> screenText().contains("Vera S."), 5000);
        String text = screenText();
        assertTrue(text, text.contains("Последние игры") && text.contains("Boris O.") && text.contains("+20"));
    }

    @Test
    public void superGamePrizeIsChosenAndProgressShown() throws Exception {
        // The advertising id has to be in place before sign-in. The finally block clears it from
        // the preferences and, by reflection, from the singleton ApiClient, so later tests in the
        // same process do not inherit it.
        PreferenceCache.getInstance().putString("ad_id", "ad-1");      // the device has an advertising id
        try {
            startSignedIn();
            click(view("continue_button"));
            ViewGroup winners = (ViewGroup) view("opponents_layout");
            // The super game takes 7 wins, so there are 7 slots. Slot 0 holds an image because one
            // win is already counted.
            assertEquals(7, winners.getChildCount());                     // 7 wins for the super game
            assertTrue(winners.getChildAt(0) instanceof CleverImage);     // the one already won
            RecyclerView prizes = (RecyclerView) view("prizes_recycler");
            click(prizes.getChildAt(1));
            // Clicking the second prize makes the server store gift 202. The recycler is looked up
            // again on each poll, so the check reads whatever list is on screen at that moment.
            await(() -> control("state").contains("\"selected_gift_id\":202"), 5000);
            await(() -> ((RecyclerView) view("prizes_recycler")).getChildAt(1).findViewById(R.id.selector).isShown(), 5000);
        } finally {
            java.lang.reflect.Field f = api.ApiClient.class.getDeclaredField("adId");
            f.setAccessible(true);
            f.set(api.ApiClient.INSTANCE, null);
            PreferenceCache.getInstance().putString("ad_id", null);
        }
    }

    @Test
    public void promoPostIsShared() {
        startSignedIn();
        click(view("continue_button"));
        click(view("promo_button"));
        Dialog d = ShadowDialog.getLatestDialog();
        // The promo button opens an AlertDialog, and its positive button sends the share that sets
        // post_shared.
        click(((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        await(() -> control("state").contains("\"post_shared\":true"), 5000);
    }

    @Test
    public void leaderboardShowsFriendsByWins() {
        startSignedIn();
        click(view("continue_button"));
        ViewGroup board = (ViewGroup) view("leaderboard");
        assertEquals("Friends", ((TextView) view("rating_title")).getText().toString());
        assertEquals("Vera S.", ((TextView) board.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("9", ((TextView) board.getChildAt(0).findViewById(R.id.score)).getText().toString());
        // There is only one leaderboard, so tapping the title does not switch boards and the 3
        // rows stay.
        click(view("rating_title"));                                     // one board: it stays
        assertEquals(3, ((ViewGroup) view("leaderboard")).getChildCount());
    }

    @Test
    public void battleHintFollowsTheGameHint() {
        startSignedIn();
        click(view("continue_button"));
        // The first "Продолжить" closes the money-game hint, which brings up the battle hint
        // titled "Батл". The second closes that one and stores onboard_battle.
        clickText("Продолжить");                                         // the money-game hint
        await(() -> screenText().contains("Батл\n"), 3000);
        clickText("Продолжить");
        await(() -> !screenText().contains("Батл\n"), 3000);
        assertTrue(PreferenceCache.getInstance().getBoolean("onboard_battle", false));
    }

    private void clickText(String text) {
        // This searches the whole window for a visible view with exactly this text, using
        // BattleResultTest's helper, and fails with the text in the message if none is found.
        View v = BattleResultTest.withText(activity().getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        click(v);
    }

    private void await(BooleanSupplier c, long ms) {
        try {
            // Each poll first runs 20 ms of main-looper tasks, so posted UI work advances between
            // checks.
            waitFor(() -> { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); return c.getAsBoolean(); }, ms);
        } catch (AssertionError e) {
            // On a timeout the view tree is dumped to help diagnose the failure, then the original
            // assertion error is rethrown.
            dump(activity().getWindow().getDecorView(), "");
            throw e;
        }
    }
}
