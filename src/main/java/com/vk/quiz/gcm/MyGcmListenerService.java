/*
 * Receives Firebase data messages and passes the four game-related push types to GameNotifier,
 * which gets the whole data map and the application context to build the notification. Messages
 * with a missing, empty or unlisted type are dropped. Any exception raised while routing is logged
 * and swallowed, so one malformed message cannot crash the service.
 */
package com.vk.quiz.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vk.quiz.Live;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.GameNotifier;

import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> extras = remoteMessage.getData();
        DebugLog.info(getClass().getName(), "iiioanmgcm onMessageReceived data=" + remoteMessage.getData());

        try {
            String type = extras.get("type");

            if (type == null || type.isEmpty())
                return;

            switch (type) {
                case "sq_game":
                case "sq_anytime_start_game":
                case "sq_anytime_reminder":
                case "sq_anytime_result":
                    GameNotifier.getInstance().showPushNotification(Live.appContext, extras);
                    break;
            }
        } catch (Exception e) {
            DebugLog.info(getClass().getName(), "iiioanm e=" + e);
        }
    }
}
