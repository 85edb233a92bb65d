package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.view.View;

import com.vk.quiz.api.SceneService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** B2, B3: challenge a friend and wait for them, or see no spinner left when the friends cannot load; choose the prize before a battle. */
public class BattleFriendTest extends BattleHarness {

    @Test
    public void friendIsChallengedAndTheBattleStartsWhenTheyJoin() throws Exception {
        toMain();
        click(view("friends_invite"));
        run(() -> withText(activity().getWindow().getDecorView(), "Boris O.") != null, 10000);
        tapText("Boris O.");
        // The app's clock stands still meanwhile: the loader waits for Boris (is_realtime=1) until he joins.
        waitFor(() -> { try { return newestWith(1002) != null; } catch (Exception e) { throw new AssertionError(e); } }, 10000);
        long id = newestWith(1002).getLong("id");
        control("battleOpponent?game_id=" + id + "&action=join");
        run(() -> SceneService.getInstance().isGameViewShown(), 10000);
        assertTrue(game(id).getBoolean("accepted"));
        assertTrue(game(id).getInt("waits") >= 1);         // the loader asked to start with is_realtime=1, waiting for Boris
    }

    @Test
    public void friendListThatCannotLoadLeavesNoSpinner() {
        toMain();
        server.stop();                              // no network from here on
        click(view("friends_invite"));
        run(() -> controller.get().getSupportFragmentManager().findFragmentByTag("INVITE_USER_IN_GAME_FRAGMENT") != null, 10000);
        View screen = controller.get().getSupportFragmentManager().findFragmentByTag("INVITE_USER_IN_GAME_FRAGMENT").getView();
        run(() -> find(screen, "progress_bar") == null, 15000);
    }

    @Test
    public void prizeChosenFromHistoryIsBetInTheInvitation() throws Exception {
        toMain();
        click(view("friends_invite"));
        click(view("history"));
        run(() -> withText(activity().getWindow().getDecorView(), "Egor K.") != null, 10000);
        tapText("Egor K.");
        run(() -> withText(activity().getWindow().getDecorView(), "10") != null, 10000);
        ((android.support.v4.view.ViewPager) view("view_pager")).setCurrentItem(1);
        View page = withText(activity().getWindow().getDecorView(), "10");
        while (!"view_pager".equals(name((View) page.getParent()))) page = (View) page.getParent();
        click(find(page, "button"));                // play for a bet of 10
        waitFor(() -> { try { return newestWith(1006) != null; } catch (Exception e) { throw new AssertionError(e); } }, 10000);
        assertEquals(10, newestWith(1006).getInt("bet"));
    }
}
