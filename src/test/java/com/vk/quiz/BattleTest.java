package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vk.quiz.api.SceneService;

import org.json.JSONObject;
import org.junit.Test;

/** B1, B8: a battle against a random opponent, played to the result. */
public class BattleTest extends BattleHarness {

    @Test
    public void randomBattleIsPlayedToTheResult() throws Exception {
        toMain();
        click(view("game_button"));
        click(dialogView("neutral_button"));      // the super-game dialog: play
        playToResult();
        JSONObject g = game(myBattle());
        assertEquals("random", g.getString("type"));
        assertTrue(g.getBoolean("finished"));
        run(() -> find("another_opponent_button") != null, 5000);
    }

    @Test
    public void questionLeftUnansweredTimesOutAndTheBattleGoesOn() throws Exception {
        toMain();
        click(view("game_button"));
        click(dialogView("neutral_button"));
        run(() -> SceneService.getInstance().isGameViewShown() && find("counter") != null, 20000);
        long id = myBattle();
        String first = text("answer1_button");
        // The display draws the countdown, which starts it; nobody answers.
        find("counter").draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888)));
        run(() -> answered(id) == 1, 20000);
        run(() -> !text("answer1_button").isEmpty() && !text("answer1_button").equals(first), 20000);     // the next question
    }
}
