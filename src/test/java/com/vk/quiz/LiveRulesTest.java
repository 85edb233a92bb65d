package com.vk.quiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The extra-life rule the live game rests on: one life per game, then a wrong answer eliminates, and no win is paid. */
public class LiveRulesTest extends LiveHostHarness {

    @Test
    public void secondWrongAnswerAfterUsedLifeEliminatesWithoutOffer() throws Exception {
        enterStartedGame();
        next("Jupiter");
        answer(0);
        control("nextQuestion");
        await(() -> dialog() != null, 8000);
        click(inDialog("progress_button"));
        await(() -> player().contains("\"life_used\":true"), 5000);
        next("Eight");
        answer(0);
        control("nextQuestion");
        await(() -> dialog() != null, 8000);
        assertNull(find(dialog().getWindow().getDecorView(), "progress_button"));
        assertTrue(player(), player().contains("\"in_game\":0"));
        next("Mercury");
        control("nextQuestion");
        control("nextQuestion");                  // the winners: the eliminated player is paid no win_game (rule 6)
        await(() -> find("leaderboard") != null, 8000);
        run(() -> false, 1500);
        String paid = new JSONObject(control("state")).getJSONObject("response").getJSONArray("users").getJSONObject(0).optString("tracked_rules");
        assertFalse(paid, paid.matches(".*[\\[,]6[,\\]].*"));
    }
}
