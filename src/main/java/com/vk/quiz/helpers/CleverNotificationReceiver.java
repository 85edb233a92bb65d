/*
 * Handles notification action intents: the share action posts the user's result card, the cancel
 * action dispatches a cancel event for a game. For any intent with a non-null action, the
 * notification named by notification_id is then dismissed.
 */
package com.vk.quiz.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CleverNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.vk.quiz.notifications.send_post")) {
                // share post from push notification
                int totalQuestions = intent.getIntExtra("countQuestions", 12);
                int correctAnswers = intent.getIntExtra("correctAnswers", 1);
                CleverShareHelper.getInstance().shareUserCard(correctAnswers, totalQuestions);
            } else if (intent.getAction().equals("com.vk.quiz.notifications.battle.cancel")) {
                // cancel game from push action
                long gameId = intent.getLongExtra("game_id", 0);
                // Event id 3 carries the game id boxed as a Long; a missing extra sends 0.
                EventDispatcher.getInstance().dispatch(3, new Object[]{gameId});
            }

            // dismiss the notification
            GameNotifier.getInstance().cancelNotification(intent.getIntExtra("notification_id", 0));
        }
    }
}
