/*
 * Opens the daily-strike panel from the header and checks the rewards it lists for each day.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.vk.quiz.fragments.quizmain.views.HeaderView;

import org.junit.Test;

/** A9 daily strike: today's reward and the 7-day track. */
public class StrikeTest extends MainScreenHarness {

    @Test
    public void strikeProgressShowsTodaysRewardAndTheWeek() {
        openMain();
        click(in(row(HeaderView.class), "strike_progress_view"));
        waitShown("Ваш подарок");
        String s = screenText();
        // Today's gift of 5 matches the "+5" shown for day 1.
        assertTrue(s, s.contains("День 1\n+5") && s.contains("День 2\n+10") && s.contains("Ваш подарок\n5\nКлеверсов"));
        RecyclerView week = ShellHarness.byClass(activity().getWindow().getDecorView(), RecyclerView.class);
        // The track's adapter holds eight items.
        assertEquals(8, week.getAdapter().getItemCount());
    }
}
