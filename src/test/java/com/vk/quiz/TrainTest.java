/*
 * Starts train mode from its onboarding banner, answers every question right, and checks the end
 * dialog and the server's record. The right answer is picked by matching each button's text
 * against a fixed set of answers.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vk.quiz.fragments.quizmain.views.OnboardingBannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** A13: train mode from its onboarding banner: practice questions, the score, finish. */
public class TrainTest extends ShellHarness {

    @Test
    public void trainAnswersAllRightAndShowsTheScore() {
        startOnMainScreen();
        RecyclerView list = (RecyclerView) view("clever_recycler_view");
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(200);
        OnboardingBannerView banner = byClass(list, OnboardingBannerView.class);
        ((ViewPager) find(banner, "view_pager")).setCurrentItem(3, false); // pages are [B,C,A,B,C,A,B] for banners A,B,C; index 3 is the train banner
        idle(100);
        click(find(banner, "button"));
        // neutral_button in the dialog starts the training.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.neutral_button));

        // The question is drawn, not a TextView; each question's answers differ, so the right one is known by its text.
        Set<String> right = new HashSet<>(Arrays.asList("6", "Paris", "Pacific", "366"));
        // The training has three questions, as the end title "3 of 3" checks.
        for (int i = 0; i < 3; i++) {
            // The wait ends only once the answer buttons exist and a known right answer is on
            // screen.
            waitFor(() -> find("answer1_button") != null && right.stream().anyMatch(a -> screenText().contains(a)), 8000);
            for (String b : new String[]{"answer1_button", "answer2_button", "answer3_button"}) {
                // The text is trimmed because screenTextOf ends every TextView's text with a
                // newline.
                if (right.contains(screenTextOf(find(b)).trim())) { click(find(b)); break; }
            }
            // The pause lets the answer reveal pass before the next question is awaited.
            idle(1600);
        }
        // The end dialog is told apart from the start dialog by its negative_button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.negative_button) != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(activity().getString(R.string.train_question_number, 3, 3), ((TextView) end.findViewById(R.id.title)).getText().toString());
        // The server's event list must end with train_start followed by train_finish.
        assertTrue(control("state").contains("\"train_start\",\"train_finish\"]"));
    }

    private static String screenTextOf(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        collectText(v, sb);
        return sb.toString();
    }

    /**
     * Unlike MainScreenHarness.text, this walk also collects text from views that are not visible.
     */
    private static void collectText(android.view.View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectText(((android.view.ViewGroup) v).getChildAt(i), sb);
    }
}
