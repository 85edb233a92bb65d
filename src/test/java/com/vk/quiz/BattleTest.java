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
}
