package com.vk.quiz;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.quiz.host.AppHarness;

import org.robolectric.shadows.ShadowDialog;

/** The signed-in main screen and its rows, for the main-screen job tests. */
public abstract class MainScreenHarness extends AppHarness {

    /**
     * The main onboarding popup is marked seen: an earlier test's main-screen rows stay registered with the app-wide
     * EventDispatcher (app statics outlive a test here), and would draw that popup on the earlier test's canvas.
     */
    @org.junit.Before
    public void skipOnboardingPopup() {
        com.vk.quiz.helpers.PreferenceCache.getInstance().putBoolean("onboard_complete", true);
    }


    /** Signs in and closes the "battles finished while away" screen if it comes up. */
    protected void openMain() {
        startSignedIn();
        idle(700);
        View c = find("continue_button");
        if (c != null) click(c);
    }

    /** Waits until the screen shows text, moving the main looper's clock on (delayed posts, animations). */
    protected void waitShown(String text) {
        waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            return screenText().contains(text);
        }, 8000);
    }

    /** The main list's row of that class, scrolled into view. */
    protected <T extends View> T row(Class<T> type) {
        RecyclerView rv = (RecyclerView) view("clever_recycler_view");
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idle(30);
            for (int k = 0; k < rv.getChildCount(); k++) if (type.isInstance(rv.getChildAt(k))) return type.cast(rv.getChildAt(k));
        }
        throw new AssertionError("no row " + type.getSimpleName());
    }

    /** The dialog last shown, which must be showing. */
    protected View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog showing", d != null && d.isShowing());
        return d.getWindow().getDecorView();
    }

    protected static String text(View root) {
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    protected static View in(View root, String idName) {
        View v = find(root, idName);
        assertTrue("no visible view " + idName, v != null);
        return v;
    }

    /** The server's record of the signed-in user (1001). */
    protected org.json.JSONObject me() throws Exception {
        org.json.JSONArray users = new org.json.JSONObject(control("state")).getJSONObject("response").getJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getInt("id") == 1001) return users.getJSONObject(i);
        throw new AssertionError("no user 1001");
    }
}
