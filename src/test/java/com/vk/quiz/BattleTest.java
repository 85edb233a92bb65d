package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.host.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** B1, B8: battles against a random opponent, played to the result. */
public class BattleTest extends AppHarness {

    /** Signs in and closes the missed-battles summary that the seeded finished battle brings up. */
    protected void toMain() {
        startSignedIn();
        View cont = find("continue_button");
        if (cont != null) click(cont);
        idle(300);
    }

    protected View dialogView(String id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), id);
    }

    /** Waits while the app's clock runs (its delays are posted on the main looper). */
    protected void run(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected JSONObject state() throws Exception {
        return new JSONObject(control("state")).getJSONObject("response");
    }

    protected JSONObject game(long id) throws Exception {
        JSONArray games = state().getJSONArray("games");
        for (int i = 0; i < games.length(); i++) if (games.getJSONObject(i).getLong("id") == id) return games.getJSONObject(i);
        return null;
    }

    /** The battle the server last started for me (its id), or -1. */
    protected long myBattle() throws Exception {
        return state().getJSONArray("users").getJSONObject(0).optLong("battle", -1);
    }

    protected int answered(long id) {
        try {
            JSONObject a = game(id).optJSONObject("answers");
            return a == null || !a.has("1001") ? 0 : a.getJSONArray("1001").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Answers every question of the battle on the question screen (the first answer each time) until the result shows. */
    protected void playToResult() throws Exception {
        run(() -> SceneService.getInstance().isGameViewShown(), 15000);
        long id = myBattle();
        String last = "";
        for (int q = 0; !SceneService.getInstance().isBattleResultShown(); q++) {
            final String prev = last;
            final int n = q;
            run(() -> SceneService.getInstance().isBattleResultShown() || find("content_layout") != null
                    && !prev.equals(text("answer1_button")) && answered(id) == n, 20000);
            if (SceneService.getInstance().isBattleResultShown()) break;
            last = text("answer1_button");
            click(view("answer1_button"));
            run(() -> answered(id) == n + 1, 10000);
        }
        assertEquals(3, answered(id));
    }

    protected String text(String id) {
        View b = find(id);
        if (b == null) return "";
        TextView t = (TextView) find(b, "text");
        return t == null ? "" : t.getText().toString();
    }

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
