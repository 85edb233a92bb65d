package com.vk.quiz;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The extra-life rule the live game rests on: one life per game, then a wrong answer eliminates. */
public class LiveRulesTest extends LiveHostHarness {

    @Test
    public void secondWrongAnswerAfterUsedLifeEliminatesWithoutOffer() {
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
    }
}
