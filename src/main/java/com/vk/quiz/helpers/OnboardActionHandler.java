/*
 * Routes an onboarding action to a screen by matching its url against five names and opening the
 * matching fragment or dialog. An unknown url does nothing.
 */
package com.vk.quiz.helpers;

import android.content.Context;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.bump.BumpFragment;
import com.vk.quiz.fragments.invite.InviteFriendsFragment;

import models.onboarding.OnboardAction;

import ui.shop.CoinShopFragment;
import ui.strike.StrikeFragment;
import ui.train.TrainFragment;

public class OnboardActionHandler {
    /**
     * Matched exactly and case-sensitively, so a url must use one of these spellings, including
     * the mixed-case class-style names.
     */
    public static final String
            SHOP_FRAGMENT = "SHOP_FRAGMENT",
            BUMP_FRAGMENT = "BUMP_FRAGMENT",
            TRAIN_FRAGMENT = "TrainFragment",
            STRIKE_FRAGMENT = "StrikeFragment",
            FRIENDS_FRAGMENT = "FRIENDS_FRAGMENT";

    public static void handleAction(OnboardAction action, SceneService scene, Context context) {
        // A null action or scene skips the action.
        if (action == null || scene == null) {
            return;
        }
        switch (action.getUrl()) {
            case FRIENDS_FRAGMENT:
                InviteFriendsFragment.showInviteScreen();
                break;
            case BUMP_FRAGMENT:
                BumpFragment.show();
                break;
            case SHOP_FRAGMENT:
                // Opens page 1 only when the extra Bundle exists and holds "page_get" as true;
                // otherwise it opens page 0.
                int page = action.getExtra() != null && action.getExtra().getBoolean("page_get", false) ? 1 : 0;
                CoinShopFragment.Companion.openPage(page);
                break;
            case TRAIN_FRAGMENT:
                // A new TrainFragment is created only to show its start dialog with the given
                // context.
                TrainFragment fragment = new TrainFragment();
                fragment.showStartDialog(context);
                break;
            case STRIKE_FRAGMENT:
                StrikeFragment.Companion.show(null);
                break;
        }
    }
}
