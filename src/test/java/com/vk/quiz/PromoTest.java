package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.vk.quiz.fragments.quizmain.views.BrandedView;
import com.vk.quiz.helpers.KeyValueStore;

import org.junit.Test;

/** A11 promo card on the main screen, the after-game promo modal and the rate-us dialog. */
public class PromoTest extends MainScreenHarness {

    @Test
    public void promoCardButtonOpensItsLink() {
        openMain();
        BrandedView card = row(BrandedView.class);
        assertTrue(text(card), text(card).contains("Invite friends\nGet coins for each friend") || text(card).contains("Get coins for each friend\nInvite friends"));
        TextView button = (TextView) in(card, "button");
        // The highlighted button has a fill of its own on the white card, its text in another colour.
        int fill = ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
        assertTrue(Color.alpha(fill) == 255 && fill != Color.WHITE && fill != button.getCurrentTextColor());
        click(button);
        assertEquals(server.getBaseUrl() + "promo/invite", shadowOf(activity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void afterAGameTheMainScreenShowsThePromoModalOnce() {
        // What the game screen stores after the last question.
        KeyValueStore.getInstance().put("show_promo_after_game", true);
        openMain();
        View d = dialog();
        assertTrue(text(d), text(d).contains("Come back tomorrow") && text(d).contains("A new game at 20:00"));
        assertNotEquals(Color.WHITE, ((TextView) in(d, "neutral_button")).getCurrentTextColor());   // on the light button
        click(in(d, "neutral_button"));
        assertEquals(server.getBaseUrl() + "promo/schedule", shadowOf(activity()).getNextStartedActivity().getDataString());
        assertEquals(null, KeyValueStore.getInstance().get("show_promo_after_game"));
    }

    @Test
    public void fifthMainScreenVisitAsksForAStoreRating() {
        // Four earlier visits to the main screen.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.application).edit().putInt("request_star_2", 4).commit();
        openMain();
        click(in(dialog(), "neutral_button"));
        assertEquals("market://details?id=com.vk.quiz", shadowOf(activity()).getNextStartedActivity().getDataString());
    }
}
