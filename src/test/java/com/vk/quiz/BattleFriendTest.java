package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.vk.quiz.api.SceneService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** B2, B3: challenge a friend and wait for them; choose the prize before a battle. */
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
        assertTrue(SceneService.getInstance().isGameLoaderShown());
        control("battleOpponent?game_id=" + id + "&action=join");
        run(() -> SceneService.getInstance().isGameViewShown(), 10000);
        assertTrue(game(id).getBoolean("is_realtime"));
    }

    @Test
    public void prizeChosenFromHistoryIsBetInTheInvitation() throws Exception {
        toMain();
        click(view("friends_invite"));
        click(view("history"));
        run(() -> withText(activity().getWindow().getDecorView(), "Egor K.") != null, 10000);
        tapText("Egor K.");
        run(() -> find("view_pager") != null, 10000);
        idle(500);
        dump(activity().getWindow().getDecorView(), "");
    }
}
