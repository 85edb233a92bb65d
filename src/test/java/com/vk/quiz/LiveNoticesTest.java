package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** L18, L19: the in-game promo banner and the notices on entering the game. */
public class LiveNoticesTest extends LiveGameHarness {

    /** L18: the host's banner shows above the chat; tapping it opens its link. */
    @Test
    public void inGameBannerShowsAndOpensItsLink() {
        enterGame();
        assertNull(find("promo_block"));          // hidden until there is a banner to show
        control("banner");
        waitForText("Win a phone", 8000);
        click(view("promo_block"));
        Intent opened = Shadows.shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("/promo/phone"));
    }

    /** L19: entering after the first question was decided shows today's reward and the late-join notice. */
    @Test
    public void lateEntryShowsDailyRewardAndLateJoinNotice() {
        // The reward banner stays a few seconds: what is laid over the screen is noted as it comes.
        StringBuilder shown = new StringBuilder();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks() {
            @Override
            public void onActivityStarted(Activity a) {
                ((ViewGroup) a.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        collect(child, shown);
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
            }
        });
        enterGame(2);
        assertTrue(shown.toString().contains("5 coins"));
        assertTrue(dialogText().contains("The game has started"));
    }

    private String dialogText() {
        StringBuilder sb = new StringBuilder();
        collect(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(android.view.View v, StringBuilder sb) {
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    private abstract static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, Bundle b) { }
        public void onActivityResumed(Activity a) { }
        public void onActivityPaused(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        public void onActivityDestroyed(Activity a) { }
    }
}
