/*
 * Shows the app's system notifications and keeps the per-category answer counters that one of them
 * depends on. A single lazily created instance holds the NotificationManager and the
 * "CleverNotification" preferences, and from Android O on it creates the "other_notifications"
 * channel in its constructor. addGameStat and setAnswerCount record correct answers and question
 * counts per category. showPictureNotification reads them and offers a post only at a score of at
 * least 60 percent. showPushNotification turns a push payload into a notification that opens
 * MainActivity with an action chosen by the payload type.
 */
package com.vk.quiz.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.vk.quiz.Live;
import com.vk.quiz.MainActivity;
import com.vk.quiz.R;

import java.util.Date;
import java.util.Map;

public class GameNotifier {
    /**
     * Fixed id for the picture notification, so each new one replaces the one before.
     */
    private int notificationId = 432;
    private NotificationManager notificationManager;
    private final String channelId = "other_notifications";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile GameNotifier instance;

    private SharedPreferences preferences;

    private GameNotifier() {
        notificationManager = (NotificationManager) Live.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = Live.appContext.getSharedPreferences("CleverNotification", Context.MODE_PRIVATE);
        createChannel();
    }

    public void showPictureNotification(Context context, String category) {
        int correctAnswerCount = getCorrectAnswers(category);
        int questionCount = getTotalQuestions(category);

        // Math.ceil lets a score just under 60 pass. For example, 8 correct of 12 gives 66.7 and
        // is shown, while 7 of 12 gives 58.3, which rounds up to 59 and shows nothing.
        float percent = ((float) correctAnswerCount / (float) questionCount) * 100;
        if (Math.ceil(percent) < 60) {
            return;
        }

        QuizUtils.noop(String.format("Push picture notification. Correct answers=%d, total questions=%d",
                correctAnswerCount,
                questionCount));

        // Tapping the notification or pressing "yes" sends this broadcast to
        // CleverNotificationReceiver, carrying the notification id and both counts.
        Intent intent = new Intent(context, CleverNotificationReceiver.class);
        intent.setAction("com.vk.quiz.notifications.send_post");
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("correctAnswers", correctAnswerCount);
        intent.putExtra("countQuestions", questionCount);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest counts.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;

        // From Android O a channel id is required, so the platform builder is given channelId.
        // Older versions use the compat builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Action action = new Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_notification_check),
                    context.getString(R.string.yes),
                    pendingIntent).build();

            final Notification.Builder builder = new Notification.Builder(context, channelId);
            builder.setContentText(context.getString(R.string.thk_game_post));
            builder.setContentTitle(context.getString(R.string.thanks_game));
            builder.addAction(action);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.ic_notification_wallpost);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentText(context.getString(R.string.thk_game_post));
            builder.setContentTitle(context.getString(R.string.thanks_game));
            // Pre-O devices rank the notification by this priority.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setAutoCancel(true);
            builder.addAction(R.drawable.ic_notification_check, context.getString(R.string.yes), pendingIntent);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.bg_coins_notificator);
            notification = builder.build();
        }

        notificationManager.notify(notificationId, notification);
    }

    /**
     * The current time in whole seconds plus a random value from 0 to 9999, so two pushes shown in
     * the same second usually still get different ids.
     */
    private int generateId() {
        return (int) (((new Date()).getTime()) / 1000) + (int) (Math.random() * 10000);
    }

    public void showPushNotification(Context context, Map<String, String> pushNotification) {
        int notificationId = generateId();

        // The payload must contain "type", because switching on a null String throws a
        // NullPointerException.
        String type = pushNotification.get("type");
        String title = pushNotification.get("title");

        // A missing or empty title falls back to the app name.
        if (title == null || title.isEmpty()) {
            title = Live.appContext.getString(R.string.app_name);
        }

        String message = pushNotification.get("body");

        Intent intent = new Intent(context, MainActivity.class);
        intent.setPackage(context.getPackageName());
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        long callerId;

        switch (type) {
            case "sq_anytime_start_game":
            case "sq_anytime_reminder":
                // The "id" field carries a prefix that is cut off by its length before the rest is
                // parsed. For example, "reminder_42" gives game id 42, which also becomes the
                // notification id, so a later push for the same game replaces this one. A missing
                // or non-numeric id throws.
                String nId = pushNotification.get("id");
                int prefixId;
                if (type.equals("sq_anytime_start_game")) {
                    prefixId = "start_game_".length();
                } else {
                    prefixId = "reminder_".length();
                }

                callerId = Long.parseLong(nId.substring(prefixId));
                notificationId = (int) callerId;

                intent.setAction("GOTO_BATTLE_NOTIFICATIONS");
                intent.putExtra("game_id", callerId);
                break;

            case "sq_anytime_result":
                intent.setAction("GOTO_BATTLE_HISTORY");
                break;

            case "sq_game":
                // Appending the notification id makes each intent's action distinct.
                intent.setAction("GOTO_APP" + notificationId);
                break;

            default:
                break;
        }

        // Passes the id to the activity so it knows which notification it was opened from.
        intent.putExtra("NOTIFICATION_ID", notificationId);


        // Using the notification id as the request code gives each notification its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.BigTextStyle inboxStyle = new NotificationCompat.BigTextStyle();
        inboxStyle.bigText(message);
        inboxStyle.setBigContentTitle(title);
        inboxStyle.setSummaryText(context.getString(R.string.app_name));

        // The later setPriority(PRIORITY_HIGH) overrides the earlier default. The vibration
        // pattern waits 0 ms, vibrates 250 ms, pauses 250 ms, then vibrates 250 ms.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(title)
                        .setTicker(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.ic_stat_clever)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentIntent(pendingIntent)
                        .setOngoing(false)
                        .setStyle(inboxStyle)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setVibrate(new long[]{0, 250, 250, 250});

        notificationManager.notify(notificationId, builder.build());
    }

    public void cancelNotification(int id) {
        // An id of 0 clears every notification the app has posted.
        if (id == 0) {
            notificationManager.cancelAll();
        } else {
            notificationManager.cancel(id);
        }
    }

    /**
     * Called once from the constructor. On O and later the channel must exist before anything is
     * posted to channelId.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = Live.appContext.getString(R.string.main_notification_channel);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);

            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Stored under "<category>_count", the key getTotalQuestions reads.
     */
    public void setAnswerCount(String category, int count) {
        preferences.edit().putInt(String.format("%s_count", category), count).apply();
    }

    /**
     * Adds one to the category's correct-answer count under "game_stat_<category>". commit writes
     * synchronously, unlike the apply in setAnswerCount.
     */
    public void addGameStat(String category) {
        String key = statKey(category);
        int correctAnswers = getCorrectAnswers(category);
        correctAnswers += 1;

        QuizUtils.noop("Add game stat: " + category + " " + correctAnswers);
        preferences.edit().putInt(key, correctAnswers).commit();
    }

    int getCorrectAnswers(String category) {
        return preferences.getInt(statKey(category), 0);
    }

    int getTotalQuestions(String category) {
        // Reads the key setAnswerCount writes; an absent key gives 12.
        return preferences.getInt(String.format("%s_count", category), 12);
    }

    private String statKey(String category) {
        return String.format("game_stat_%s", category);
    }

    /**
     * The volatile field is read once into a local so the common path takes no lock; the second
     * check inside the lock keeps a single instance.
     */
    public static GameNotifier getInstance() {
        GameNotifier localInstance = instance;
        if (localInstance == null) {
            synchronized (GameNotifier.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GameNotifier();
                }
            }
        }
        return localInstance;
    }
}
