// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (the push receiver service),
// written from the app's calls. A push is delivered by starting the service with an intent of action
// ACTION_MESSAGING_EVENT whose string extras are the push data (see newPushIntent); onMessageReceived
// gets a RemoteMessage built from that data.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** An intent that starts serviceClass with the push data as string extras. */
    public static Intent newPushIntent(Context context, Class<? extends FirebaseMessagingService> serviceClass,
                                       Map<String, String> data) {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT);
        intent.setClass(context, serviceClass);
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            RemoteMessage message = RemoteMessage.fromBundle(intent.getExtras());
            Log.i("FirebaseMessaging", "push " + message);
            onMessageReceived(message);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
