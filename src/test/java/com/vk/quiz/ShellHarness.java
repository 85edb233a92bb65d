package com.vk.quiz;

import android.view.View;
import android.view.ViewGroup;

import com.vk.quiz.host.AppHarness;
import com.vk.quiz.widgets.CleverButton;

import org.junit.Before;

import kit.KitPopupView;

/** AppHarness plus what the shell tests share: back to the main screen, find views by class, close the app after each test. */
public abstract class ShellHarness extends AppHarness {


    /** Before each test: these singletons would keep an earlier test's listeners, NotificationManager and preferences. */
    @Before
    public void freshSingletons() {
        for (Class<?> c : new Class<?>[]{com.vk.quiz.helpers.EventDispatcher.class, com.vk.quiz.helpers.GameNotifier.class, com.vk.quiz.helpers.PreferenceCache.class}) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in, then closes what covers the main screen on first sign-in (missed-battles list, onboarding popups). */
    protected MainActivity startOnMainScreen() {
        MainActivity a = startSignedIn();
        for (int i = 0; i < 5; i++) {
            View popup = byClass(a.getWindow().getDecorView(), KitPopupView.class);
            if (popup != null) click(byClass(popup, CleverButton.class));
            else if (find("continue_button") != null) click(find("continue_button"));
            else break;
            idle(600);
        }
        return a;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T byClass(View root, Class<T> c) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (c.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
            T v = byClass(((ViewGroup) root).getChildAt(i), c);
            if (v != null) return v;
        }
        return null;
    }
}
