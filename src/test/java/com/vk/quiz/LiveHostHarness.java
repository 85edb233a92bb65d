package com.vk.quiz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.foreground.SeeService;
import com.vk.quiz.host.AppHarness;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Live-game helpers: the host's service binding, a device-like clock, and entering a started game. */
public abstract class LiveHostHarness extends AppHarness {



    /** Robolectric binds no service by itself: hand the app the player service's binder, as the system would. */
    protected SeeService playerService;

    protected void bindPlayerService() {
        SeeService service = playerService = Robolectric.buildService(SeeService.class).create().get();
        Intent intent = new Intent(activity(), SeeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(activity(), SeeService.class), service.onBind(intent));
    }

    /** Lets the app run as on a device (the main looper's clock follows real time) until done or ms pass. */
    protected boolean run(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    protected void await(BooleanSupplier done, long ms) {
        assertTrue("timed out", run(done, ms * ROOM));
    }

    /** Signs in, the host starts the game, and the main screen's refresh opens the live game. */
    protected void enterStartedGame() {
        startSignedIn();
        // Frames would otherwise move the clock on their own while idling, so a running countdown (the
        // extra-life offer's 5 s) ends before the user can tap; frames now follow run()'s clock.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        bindPlayerService();
        control("startGame");
        await(() -> SceneService.getInstance().isSeeViewShown(), 15000);
    }

    /** The host's next game step (question, right answer, ...); returns once the app has had time to show it. */
    protected void next(String screenTextExpected) {
        control("nextQuestion");
        await(() -> screenText().contains(screenTextExpected), 8000);
    }

    /** Taps answer 0..2 of the open question once it is shown. */
    protected void answer(int index) {
        View b = view("answer" + (index + 1) + "_button");
        click(b);
        run(() -> false, 1000);
    }

    /** The player's record on the server (in_game, answers, life_used, hint_used, ...). */
    protected String player() {
        String state = control("state");
        return state.substring(state.indexOf("\"players\""));
    }

    /** The dialog on top, if showing, and the text of the view with that id in it. */
    protected Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    protected View inDialog(String idName) {
        View v = find(dialog().getWindow().getDecorView(), idName);
        assertTrue("no visible " + idName + " in the dialog", v != null);
        return v;
    }

    protected String textOf(String idName) {
        return String.valueOf(((TextView) view(idName)).getText());
    }
}
