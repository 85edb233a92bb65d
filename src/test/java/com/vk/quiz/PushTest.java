/*
 * Covers the app's two notification paths. The first test waits for the device's push token to
 * reach the server. It then asks the server for an invitation, delivers an invite push to the
 * listener service by hand, and taps the resulting notification. The second builds a result
 * notification from counts kept by GameNotifier and fires its first action straight into the
 * receiver.
 */
package com.vk.quiz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.vk.quiz.gcm.MyGcmListenerService;
import com.vk.quiz.host.ShadowNativeMemoryChunk;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The notification tests run with Robolectric's native graphics mode and the
 * ShadowNativeMemoryChunk shadow.
 */
@Config(shadows = ShadowNativeMemoryChunk.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** A16: the device registers for pushes; a push about a battle invitation opens that invitation. */
public class PushTest extends ShellHarness {

    @Test
    public void deviceRegistersAndInvitePushOpensTheInvitation() throws Exception {
        startOnMainScreen();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token must appear in the server state before any push can be addressed to this
        // device.
        waitFor(() -> control("state").contains("\"token\":\"" + token + "\""), 8000);

        long gameId = new JSONObject(control("invite")).getJSONObject("response").getLong("id");
        Map<String, String> data = new HashMap<>();
        data.put("type", "sq_anytime_start_game");
        // For a game id of 42 the push id reads "start_game_42".
        data.put("id", "start_game_" + gameId);
        data.put("title", "Battle!");
        data.put("body", "A friend invites you");
        // Building the service and calling startCommand with a push intent stands in for Firebase
        // delivering the message.
        Robolectric.buildService(MyGcmListenerService.class,
                FirebaseMessagingService.newPushIntent(activity(), MyGcmListenerService.class, data)).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the game id cast to int.
        Notification n = shadowOf(nm).getNotification((int) gameId);
        assertNotNull(n);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Pausing, passing the tap intent and resuming replays a notification tap on the running
        // activity.
        controller.pause().newIntent(tap).resume();
        idle(100);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d.findViewById(R.id.button_accept));
        // Opening the invitation clears its notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void resultNotificationPostsTheCardToTheWall() {
        startOnMainScreen();
        com.vk.quiz.helpers.GameNotifier notifier = com.vk.quiz.helpers.GameNotifier.getInstance();
        // Five answers and four recorded stats are the counts the result card is built from.
        notifier.setAnswerCount("game1", 5);
        for (int i = 0; i < 4; i++) notifier.addGameStat("game1");
        notifier.showPictureNotification(activity(), "game1");
        NotificationManager nm = (NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The first action is taken as the "yes" action that posts to the wall.
        Intent yes = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        new com.vk.quiz.helpers.CleverNotificationReceiver().onReceive(activity().getApplicationContext(), yes);
        // The server must receive a wall post whose text is the app's hashtag and whose attachment
        // is a photo.
        waitFor(() -> control("state").contains("\"text\":\"" + activity().getString(R.string.clever_hashtag) + "\",\"attachments\":\"photo"), 8000);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
