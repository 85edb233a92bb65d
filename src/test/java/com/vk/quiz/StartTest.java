package com.vk.quiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.host.AppHarness;

import org.junit.Test;

/** A1, A2: the app opens on the sign-in screen when signed out, and signing in lands on the main screen. */
public class StartTest extends AppHarness {

    @Test
    public void signedOutStartShowsLoginAndSignInOpensMainScreen() {
        startApp();
        assertFalse(SceneService.getInstance().isQuizMainShown());
        click(view("bt_login_with_vk"));
        waitFor(com.vk.sdk.VKSdk::isLoggedIn, 5000);
        idle(200);
        controller.pause().resume();
        waitFor(() -> SceneService.getInstance().isQuizMainShown(), 8000);
        idle(1000);
        assertNull(find("bt_login_with_vk"));
    }
}
