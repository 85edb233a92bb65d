/*
 * Plays a started live game through host controls and checks what the player sees and what the
 * server records. Every test calls enterStartedGame first. Most then pair next(question text) with
 * answer(index) and a control call that moves the host on. The questions come in a fixed order:
 * "Jupiter", "Eight", then "Mercury". Checks read either the player() record or the JSON that
 * control("state") returns.
 */
package com.vk.quiz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.vk.quiz.api.SceneService;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.Test;

/** L6-L10: results, extra life, friends' help, winners and leaving the live game. */
public class LiveRoundTest extends LiveHostHarness {

    @Test
    public void rightAnswerShownThenEliminatedPlayerPlaysForCoins() { // L6
        enterStartedGame();
        next("Jupiter");
        // Index 1 is the right answer to "Jupiter"; the right indices {1, 2, 0} are spelled out in
        // winnersShownAndShared.
        answer(1);
        next("Right!");
        next("Eight");
        // The right answer to "Eight" is 2, so index 0 puts the player out once the host reveals
        // the answer.
        answer(0);
        control("nextQuestion");
        await(() -> dialog() != null, 8000);
        click(inDialog("negative_button"));       // play for coins instead of using the life
        next("Mercury");
        answer(1);
        // The player record is the failure message, so a failed check prints the whole record. The
        // test passes only if the answer given after elimination is counted as a coin answer while
        // in_game stays 0.
        assertTrue(player(), player().contains("\"coins_answer\":true") && player().contains("\"in_game\":0"));
    }

    @Test
    public void wrongAnswerOffersOwnedLife() { // L7
        enterStartedGame();
        next("Jupiter");
        answer(0);
        control("nextQuestion");
        await(() -> dialog() != null, 8000);
        // Here progress_button is the use-the-life choice, where the previous test declined the
        // offer with negative_button.
        click(inDialog("progress_button"));
        run(() -> player().contains("\"life_used\":true"), 5000);
        assertTrue(player(), player().contains("\"life_used\":true") && player().contains("\"in_game\":1"));
    }

    @Test
    public void wrongAnswerBuysLifeAndCoinCounterFollows() throws Exception { // L7, no life owned
        // User 1003 signs in as a player who owns no life, so progress_button buys one instead of
        // spending one.
        System.setProperty(VKSdk.USER_ID_PROPERTY, "1003");
        try {
            enterStartedGame();
            next("Jupiter");
            answer(0);
            control("nextQuestion");
            // An earlier test's game end leaves its after-game notice in this process: wait for the offer itself.
            await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), "progress_button") != null, 8000);
            click(inDialog("progress_button"));
            await(() -> player().contains("\"life_used\":true"), 5000);
            // The third entry in the server's users array is read as this player's record, so the
            // test relies on the order of that list.
            int coins = new JSONObject(control("state")).getJSONObject("response").getJSONArray("users").getJSONObject(2).getInt("coins");
            // The on-screen balance must catch up with the server's count after the purchase.
            await(() -> textOf("clovers_balance").equals(String.valueOf(coins)), 8000);
        } finally {
            // The property is cleared in finally so that later tests sign in as the default user
            // even when an await fails.
            System.clearProperty(VKSdk.USER_ID_PROPERTY);
        }
    }

    @Test
    public void friendsHelpShowsFriendsAnswer() { // L8
        enterStartedGame();
        next("Jupiter");
        click(view("help_button"));
        await(() -> player().contains("\"hint_used\":true"), 5000);
        control("friendAnswer?user_id=1002&answer_id=2");
        // answer_id=2 is zero-based like answer(...), so the friend's answer lands on the third
        // button. The stack that shows friends is child 2 of that button's child 1.
        ViewGroup stack = (ViewGroup) ((ViewGroup) ((ViewGroup) view("answer3_button")).getChildAt(1)).getChildAt(2);
        await(() -> stack.getChildCount() > 0, 8000);
    }

    @Test
    public void winnersShownAndShared() { // L9
        enterStartedGame();
        int[] right = {1, 2, 0};
        String[] shown = {"Jupiter", "Eight", "Mercury"};
        for (int i = 0; i < 3; i++) {
            next(shown[i]);
            answer(right[i]);
            control("nextQuestion");
            // The condition is never true, so this only lets 1.5 s pass before the next host step.
            run(() -> false, 1500);
        }
        // After the three questions, one more nextQuestion moves the game to the winners.
        control("nextQuestion");
        await(() -> find("leaderboard") != null && screenText().contains("Anna Petrova"), 8000);
        click(view("share_button"));
        Intent sent = shadowOf(activity()).getNextStartedActivity();
        // Either a direct send or a chooser wrapping it counts as sharing.
        assertTrue(sent != null && (Intent.ACTION_SEND.equals(sent.getAction()) || Intent.ACTION_CHOOSER.equals(sent.getAction())));
    }

    @Test
    public void gameEndAndBackButtonLeaveTheGame() { // L10
        enterStartedGame();
        control("endGame");                       // the host shows the winners, and they stay ...
        await(() -> find("leaderboard") != null, 8000);
        // A 2 s pause with no exit condition shows that the winners screen does not close on its
        // own.
        run(() -> false, 2000);
        assertTrue(SceneService.getInstance().isSeeViewShown());
        control("endGame");                       // ... until the host ends the game
        await(() -> SceneService.getInstance().isQuizMainShown(), 10000);
        await(() -> !control("state").contains("\"heartbeat\":"), 8000);   // the heartbeat stopped
        // Once the game is over, back must leave the main screen in place.
        controller.get().onBackPressed();
        assertTrue(SceneService.getInstance().isQuizMainShown());
    }

    @Test
    public void backAsksThenLeavesTheGame() { // L10
        enterStartedGame();
        // The test waits for the game screen's balance view so that the back press reaches the
        // live screen.
        await(() -> find("clovers_balance") != null, 8000);
        controller.get().onBackPressed();
        // neutral_button confirms leaving the game.
        click(inDialog("neutral_button"));
        await(() -> SceneService.getInstance().isQuizMainShown(), 10000);
    }
}
