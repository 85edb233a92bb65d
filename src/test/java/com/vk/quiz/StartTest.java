package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.host.AppHarness;

import org.junit.Test;

/** A1, A2: the app opens on the sign-in screen when signed out, and signing in lands on the main screen. */
public class StartTest extends AppHarness {

    @Test
    public void signedOutStartShowsLoginAndSignInOpensMainScreen() {
        startApp();
        assertFalse(SceneService.getInstance().isQuizMainShown());
        // The welcome line, and the terms line with its link.
        assertTrue(((TextView) view("main_text")).length() > 0);
        assertEquals(1, ((Spanned) ((TextView) view("policy_text")).getText()).getSpans(0, 99, URLSpan.class).length);
        click(view("bt_login_with_vk"));
        waitFor(com.vk.sdk.VKSdk::isLoggedIn, 5000);
        idle(200);
        controller.pause().resume();
        waitFor(() -> SceneService.getInstance().isQuizMainShown(), 8000);
        idle(1000);
        assertNull(find("bt_login_with_vk"));
    }
}
