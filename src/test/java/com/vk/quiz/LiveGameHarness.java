package com.vk.quiz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.foreground.SeeService;
import com.vk.quiz.host.AppHarness;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Live-game helpers: the host's service binding, a device-like clock, and entering a started game. */
public abstract class LiveGameHarness extends AppHarness {

    /** Robolectric binds no service by itself: hand the app the player service's binder, as the system would. */
    protected void bindPlayerService() {
        SeeService service = Robolectric.buildService(SeeService.class).create().get();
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
        assertTrue("timed out", run(done, ms));
    }

    /** Signs in, the host starts the game, and the main screen's refresh opens the live game. */
    protected void enterStartedGame() {
        startSignedIn();
        bindPlayerService();
        control("startGame");
        await(() -> SceneService.getInstance().isSeeViewShown(), 15000);
    }
}
