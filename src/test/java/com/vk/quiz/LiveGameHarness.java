package com.vk.quiz;

import android.content.ComponentName;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.foreground.SeeService;
import com.vk.quiz.host.AppHarness;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The live game's screen entered as a user does (a phone-sized screen, so the chat has room). */
@Config(qualifiers = "w360dp-h740dp")
public abstract class LiveGameHarness extends AppHarness {

    /** Starts the game on the server, signs in, and waits until the main screen opens the live game. */
    protected void enterGame() {
        enterGame(0);
    }

    /** As enterGame(), with the game moved on by steps (question, answer, ...) before the user comes in. */
    protected void enterGame(int steps) {
        // The host hands the bound player service to the video screen (Robolectric binds nothing by itself).
        SeeService service = Robolectric.setupService(SeeService.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SeeService.class), service.onBind(null));
        // A new process starts with no game shown yet and no settings: these statics outlive earlier tests in this JVM.
        try {
            java.lang.reflect.Field shown = com.vk.quiz.fragments.quizmain.QuizMainFragment.class.getDeclaredField("streamShown");
            shown.setAccessible(true);
            shown.setBoolean(null, false);
            java.lang.reflect.Field prefs = com.vk.quiz.helpers.PreferenceCache.class.getDeclaredField("instance");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        control("startGame");
        for (int i = 0; i < steps; i++) control("nextQuestion");
        startSignedIn();
        waitFor(() -> SceneService.getInstance().isSeeViewShown(), 15000);
        idle(2000);
    }

    /** Calls an API method on the server as another user (token tok-<uid>), e.g. that user's heartbeat. */
    protected void callAs(int uid, String method) {
        try (java.io.InputStream in = new java.net.URL(server.getBaseUrl() + "method/" + method + "?access_token=tok-" + uid).openStream()) {
            in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The server's state (control "state"). */
    protected JSONObject state() {
        try {
            return new JSONObject(control("state")).getJSONObject("response");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps bottom-bar tab i (0 opens the drawer, 1 + p shows pager page p). */
    protected void tab(int i) {
        click(((android.view.ViewGroup) ((android.view.ViewGroup) view("pager_indicator")).getChildAt(0)).getChildAt(i));
        advance(1000);
    }

    /** Taps the menu tab and lets the drawer slide in (Robolectric draws nothing, so the slide's scroll steps run here). */
    protected void openDrawer() {
        tab(0);
        android.support.v4.widget.DrawerLayout d = (android.support.v4.widget.DrawerLayout) view("drawer_layout");
        for (int i = 0; i < 60 && !d.isDrawerOpen(android.view.Gravity.START); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            d.computeScroll();
        }
        assertTrue("drawer stays closed", d.isDrawerOpen(android.view.Gravity.START));
        idle(300);
    }

    /** The visible view of that id in the latest dialog's window. */
    protected android.view.View dialogView(String idName) {
        android.view.View v = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), idName);
        assertTrue("no " + idName + " in the dialog", v != null);
        return v;
    }

    /** Moves the main looper's clock on by ms (animations, delayed posts). */
    protected void advance(long ms) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle(300);
    }

    /** The long-poll event number ts as another viewer (user 1002) receives it from the server. */
    protected JSONObject event(int ts) {
        try {
            java.net.URL url = new java.net.URL(server.getBaseUrl() + "lp/x?act=a_check&key=tok-1002&wait=0&ts=" + ts);
            try (java.io.InputStream in = url.openStream()) {
                return new JSONObject(new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("events").getString(0));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The innermost visible view of that id whose text (or whose children's text) contains text. */
    protected android.view.View row(String idName, String text) {
        java.util.List<android.view.View> found = new java.util.ArrayList<>();
        collectRows(activity().getWindow().getDecorView(), idName, text, found);
        assertTrue("no " + idName + " with " + text, !found.isEmpty());
        return found.get(found.size() - 1);
    }

    private static void collectRows(android.view.View v, String idName, String text, java.util.List<android.view.View> out) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (idName.equals(name(v)) && textOf(v).contains(text)) out.add(v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectRows(((android.view.ViewGroup) v).getChildAt(i), idName, text, out);
    }

    private static String textOf(android.view.View v) {
        if (v instanceof android.widget.TextView) return String.valueOf(((android.widget.TextView) v).getText());
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(textOf(((android.view.ViewGroup) v).getChildAt(i))).append('\n');
        return sb.toString();
    }

    /** Waits until the screen shows text. */
    protected void waitForText(String text, long timeoutMs) {
        waitFor(() -> screenText().contains(text), timeoutMs);
    }
}
