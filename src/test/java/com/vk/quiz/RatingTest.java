/*
 * Opens the rating screen from the main list's buttons row and checks the ranking the server
 * returns. The captcha test arms a captcha on the server first. It then answers the captcha in its
 * dialog and expects the same rating request to go through.
 */
package com.vk.quiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.vk.quiz.fragments.quizmain.views.MainButtonsView;
import com.vk.quiz.widgets.MainScreenSmallButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A21 rating screen; A20 a captcha answered in its dialog makes the request go again. */
public class RatingTest extends ShellHarness {

    private void openRating() {
        RecyclerView list = (RecyclerView) view("clever_recycler_view");
        // The buttons row is the last item of the main list.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(200);
        MainButtonsView buttons = byClass(list, MainButtonsView.class);
        android.view.ViewGroup row = (android.view.ViewGroup) buttons.getChildAt(0);
        // The third child of the first row is the rating button.
        click(row.getChildAt(2));
        assertTrue(row.getChildAt(2) instanceof MainScreenSmallButton);
    }

    @Test
    public void ratingShowsTopPlayersByMoney() {
        startOnMainScreen();
        openRating();
        waitFor(() -> screenText().contains("2400 ₽"), 5000);
        // The list ranks the richest first (Egor 2400, Vera 900, Boris 150, Zoya 50).
        assertTrue(screenText(), screenText().contains("1\nEgor Kozlov\n2400 ₽\n2\nVera Sokolova\n900 ₽"));
    }

    @Test
    public void captchaAnswerRetriesTheRequest() {
        startOnMainScreen();
        // The server is set to answer the next request with a captcha.
        control("captcha");
        openRating();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.captcha_key)).setText("k3y");
        // Submitting the captcha is expected to resend the rating request, whose result brings up
        // the 2400 ₽ line.
        click(d.findViewById(R.id.captcha_button));
        waitFor(() -> screenText().contains("2400 ₽"), 5000);
        // The captcha dialog must close after a successful retry.
        assertFalse(d.isShowing());
    }
}
