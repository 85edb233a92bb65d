/*
 * Checks that the main screen's onboarding banner opens the coin shop on its second tab once the
 * banner's button is tapped.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.vk.quiz.fragments.quizmain.views.OnboardingBannerView;

import org.junit.Test;

import ui.shop.CoinShopFragment;

/** A10 onboarding banners on the main screen run their action. */
public class OnboardBannersTest extends MainScreenHarness {

    @Test
    public void shopBannerButtonOpensTheEarnCoinsTab() {
        openMain();
        OnboardingBannerView banners = row(OnboardingBannerView.class);
        assertEquals("Shop", ((android.widget.TextView) in(banners, "button")).getText().toString());
        click(in(banners, "button"));
        // The text waited for appears on the earn-coins tab.
        waitShown("Open the app");
        // get() fails the test if no CoinShopFragment was added.
        android.support.v4.app.Fragment shop = ((MainActivity) activity()).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CoinShopFragment).findFirst().get();
        // Page index 1 is the earn-coins tab.
        assertEquals(1, ShellHarness.byClass(shop.getView(), ViewPager.class).getCurrentItem());
    }
}
