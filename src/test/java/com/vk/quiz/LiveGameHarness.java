package com.vk.quiz;

import android.content.ComponentName;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.foreground.SeeService;
import com.vk.quiz.host.AppHarness;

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
        // The host hands the bound player service to the video screen (Robolectric binds nothing by itself).
        SeeService service = Robolectric.setupService(SeeService.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SeeService.class), service.onBind(null));
        // A new process starts with no game shown yet; the static flag outlives earlier tests in this JVM.
        try {
            java.lang.reflect.Field shown = com.vk.quiz.fragments.quizmain.QuizMainFragment.class.getDeclaredField("streamShown");
            shown.setAccessible(true);
            shown.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        control("startGame");
        startSignedIn();
        waitFor(() -> SceneService.getInstance().isSeeViewShown(), 15000);
        idle(2000);
    }

    /** The server's state (control "state"). */
    protected JSONObject state() {
        try {
            return new JSONObject(control("state")).getJSONObject("response");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the screen shows text. */
    protected void waitForText(String text, long timeoutMs) {
        waitFor(() -> screenText().contains(text), timeoutMs);
    }
}
