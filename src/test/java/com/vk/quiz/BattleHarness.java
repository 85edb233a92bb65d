package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.host.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers for the battle job tests: the main screen, dialogs, the app's clock and the server's battle state. */
public abstract class BattleHarness extends AppHarness {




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
        long end = System.currentTimeMillis() + timeoutMs * ROOM;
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

    /** The visible view showing that text, or null. */
    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = withText(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    /** Clicks the nearest clickable view around the text, as a tap on it does. */
    void tapText(String text) {
        View v = withText(activity().getWindow().getDecorView(), text);
        assertTrue("no text " + text, v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    /** My newest game against that user, or null. */
    JSONObject newestWith(int opponent) throws Exception {
        JSONArray games = state().getJSONArray("games");
        JSONObject found = null;
        for (int i = 0; i < games.length(); i++) {
            JSONObject g = games.getJSONObject(i);
            if (g.getInt("from_id") == 1001 && g.getInt("to_id") == opponent && g.getLong("id") > 8000) found = g;
        }
        return found;
    }

}
