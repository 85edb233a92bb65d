/*
 * Shell tests for sharing, the coin banner and notices. They drive the main screen through the
 * harness and check the intents, the server state returned by control("state"), and the views and
 * toasts that appear.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import com.vk.quiz.api.EventBus;


import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import models.events.ToastEvent;

/** A15 share the app, A18 coins for actions and the coin banner, A19 top banner and toasts. */
public class BannersTest extends ShellHarness {

    @Test
    public void shareFromOverflowSendsShareText() {
        startOnMainScreen();
        click(view("overflow"));
        // The popup's click listener is called directly with the share item, as a tap on that
        // entry would.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.share_with_friends));
        Intent sent = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity().getString(R.string.share_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void enteringTheAppEarnsCoinsAndShowsTheBanner() {
        startSignedIn();
        // This polls for up to 8000 ms until the coin counter view exists and the daily-visit
        // rule's text is shown.
        waitFor(() -> find("counter") != null && screenText().contains("Daily visit"), 8000);
        assertTrue(screenText().contains("+5"));
        // It is a substring check on the state JSON, so the server must write exactly
        // "tracked_rules":[1], with rule 1 as the only tracked rule.
        assertTrue(control("state").contains("\"tracked_rules\":[1]"));
    }

    @Test
    public void messageBroadcastShowsTopBannerAndToastEventShowsToast() {
        startOnMainScreen();
        Live.sendMessageBroadcast("Bad connection");
        // The idle lets the broadcast reach its receiver on the main looper before the banner's
        // text is read.
        idle(100);
        assertEquals("Bad connection", ((android.widget.TextView) view("top_notification_text")).getText().toString());
        // The toast comes only by way of the EventBus; no view is touched.
        EventBus.getInstance().post(ToastEvent.Companion.build("Saved"));
        idle(100);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
