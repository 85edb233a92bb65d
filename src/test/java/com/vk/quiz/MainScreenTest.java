/*
 * Checks the signed-in main screen against server state set through control calls. openMain signs
 * in, and row(...) scrolls the main list until a row of the given class is on screen. Flags set
 * before openMain are seen on the first load. gameClosedWhileShownShowsClosedNotice changes them
 * while the screen is already up.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.vk.quiz.fragments.quizmain.views.CountersView;
import com.vk.quiz.fragments.quizmain.views.HeaderView;
import com.vk.quiz.fragments.quizmain.views.VersionFooterView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

/** A3 sign out, A4 next game and its states, A5 counters. */
public class MainScreenTest extends MainScreenHarness {

    @Test
    public void signOutFromOverflowMenuReturnsToLogin() {
        openMain();
        click(in(row(HeaderView.class), "overflow"));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem logout = menu.getMenu().findItem(R.id.logout);
        // The logout item's title carries the signed-in user's name after the "Выйти (" prefix.
        assertTrue(logout.getTitle().toString().startsWith("Выйти (Anna"));
        // The item's listener is called through the shadow rather than by tapping the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(logout);
        idle(1000);
        assertFalse(com.vk.sdk.VKSdk.isLoggedIn());
        // The look-up of the sign-in button is the check that the sign-in screen is back.
        view("bt_login_with_vk");
    }

    @Test
    public void nextGameCountdownRefreshesWhenTheScheduleChanges() {
        openMain();
        // A game about 30 minutes away shows as mm:ss, so both 29:xx and 30:xx match, depending on
        // the seconds that have passed.
        assertTrue(((TextView) view("next_game")).getText().toString().matches("(29|30):\\d\\d"));
        // start_in=7200 moves the game two hours out.
        control("planGame?start_in=7200");
        // Five seconds of main-looper time let the screen's refresh run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> ((TextView) view("next_game")).getText().toString().contains("следующая игра"), 8000);
    }

    @Test
    public void closedGameShowsClosedNotice() {
        // The game is started, ended and flagged closed before sign-in, so the first load already
        // sees it closed.
        control("startGame");
        control("endGame");
        control("gameFlags?closed=1");
        openMain();
        assertEquals("Игра уже закончилась", ((TextView) view("liveErrorText")).getText().toString());
    }

    @Test
    public void gameClosedWhileShownShowsClosedNotice() {
        openMain();
        // The planned game is on screen; it then starts, closed.
        control("gameFlags?closed=1");
        control("startGame");
        waitShown("Игра уже закончилась");
    }

    @Test
    public void updateNeededOpensStorePage() {
        control("gameFlags?need_update=1");
        openMain();
        waitShown("Нужно обновить приложение");
        click(find("liveErrorButton"));
        String started = "";
        // Every started intent is drained and their data joined, since the store page need not be
        // the first activity started.
        for (Intent i; (i = shadowOf(activity()).getNextStartedActivity()) != null; ) started += i.getData() + " ";
        assertTrue(started, started.contains("details?id=com.vk.quiz"));
    }

    @Test
    public void footerShowsVersionAndBuildNumber() {
        openMain();
        // The expected text is the version name followed by the build number in parentheses.
        assertEquals("Quiz v1.0 (1)", ((TextView) in(row(VersionFooterView.class), "version")).getText().toString());
    }

    @Test
    public void countersShowLivesCoinsMoneyAndHints() {
        openMain();
        CountersView counters = row(CountersView.class);
        assertEquals("1", ((TextView) in(counters, "lives_counter")).getText().toString());
        // 120 coins, or 125 once the server has paid the "enter_app" reward the main screen asks for.
        assertTrue(((TextView) in(counters, "clevers_counter")).getText().toString().matches("12[05]"));
        assertEquals("0 ₽", ((TextView) in(counters, "money_counter")).getText().toString());
        assertEquals("1", ((TextView) in(counters, "friends_counter")).getText().toString());
    }
}
