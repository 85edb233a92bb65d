/*
 * Sets up process-wide state when the application starts and exposes it through static members
 * that activities and helpers call. onCreate stores the application context and a main-thread
 * Handler in static fields. It also wires crash reporting, analytics, image loading, sound and the
 * VK SDK, and registers a callback that counts resumed activities in ValueHolder.value. The
 * typeface cache, the broadcast helpers and post, postDelayed and removeCallbacks all read those
 * static fields, so they work only after onCreate has run. Its broadcasts go through
 * LocalBroadcastManager under one action, with the actual command carried in an "action" extra.
 */
package com.vk.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.my.tracker.MyTracker;
import com.vk.quiz.helpers.CoinActionTracker;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.SoundPlayer;
import com.vk.quiz.helpers.ValueHolder;
import com.vk.quiz.widgets.CleverImage;
import com.vk.sdk.VKSdk;
import com.vk.sdk.util.VKUtil;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class Live extends MultiDexApplication {
    /**
     * Package version code as a decimal string; it stays null if the package lookup in onCreate
     * throws.
     */
    public static String versionCode;

    /**
     * Lazily created fonts, one per FontType; each is read from assets on its first request and
     * reused afterwards.
     */
    private static Typeface boldTypeface;
    private static Typeface mediumTypeface;
    private static Typeface regularTypeface;
    private static Typeface extraBoldTypeface;
    private static Typeface sansBoldTypeface;
    private static Typeface sansRegularTypeface;

    public static Context appContext;
    /**
     * Handler on the main looper, assigned in onCreate; volatile so a thread calling post sees the
     * assigned instance.
     */
    public static volatile Handler mainHandler;
    public static int sessionCount = 0;

    /**
     * Returns the cached font for the style, loading it from its asset path on the first call. For
     * example, the first TYPE_MEDIUM request creates Roboto-Medium and every later request returns
     * that same object. Needs appContext, so it must not run before onCreate.
     */
    public static Typeface getTypeface(FontType type) {
        switch (type) {
            case TYPE_REGULAR:
                if (regularTypeface == null) {
                    regularTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/Roboto-Regular.ttf");
                }
                return regularTypeface;
            case TYPE_MEDIUM:
                if (mediumTypeface == null) {
                    mediumTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/Roboto-Medium.ttf");
                }
                return mediumTypeface;
            case TYPE_BOLD:
                if (boldTypeface == null) {
                    boldTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/Roboto-Bold.ttf");
                }
                return boldTypeface;
            case TYPE_EXTRABOLD:
                if (extraBoldTypeface == null) {
                    extraBoldTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/TT-Commons-Extrabold.otf");
                }
                return extraBoldTypeface;
            case SANS_BOLD:
                if (sansBoldTypeface == null) {
                    sansBoldTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/sans_caption_bold.otf");
                }
                return sansBoldTypeface;
            case SANS_REGULAR:
                if (sansRegularTypeface == null) {
                    sansRegularTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/sans_caption_regular.ttf");
                }
                return sansRegularTypeface;
        }
        // Fallback for enum constants without a case; all six current constants have one.
        return Typeface.DEFAULT;
    }

    @Override
    public void onCreate() {
        // Mandatory
        super.onCreate();

        // Assigned first because getTypeface, the broadcast helpers and other classes read this
        // static context.
        appContext = this;

        CleverImage.initFresco(appContext);

        SoundPlayer.getInstance();
        Fabric.with(this,
                new Crashlytics.Builder()
                        .core(new CrashlyticsCore.Builder().disabled(false).build())
                        .build(),
                new Answers()
        );
        // Permits every operation under StrictMode's thread policy, so disk or network work on the
        // main thread is not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build());

        // Replaces RxJava's global error handler with a consumer that ignores its argument, so
        // errors that cannot reach a subscriber are dropped instead of going through RxJava's
        // default handling.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(io.reactivex.internal.functions.Functions.emptyConsumer());

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (Exception e){
            e.printStackTrace();
        }

        // Set the main Handler for the current process
        mainHandler = new Handler(appContext.getMainLooper());

        MyTracker.createTracker("YOUR_MYTRACKER_SDK_KEY", this);
        MyTracker.initTracker();

        // Logs each signing-certificate fingerprint of this package.
        for (String fingerprint : VKUtil.getCertificateFingerprint(this, getPackageName())) {
            DebugLog.info(getClass().getName(), "fingerprint = " + fingerprint);
        }
        // VK application id
        VKSdk.customInitialize(this, 0, "5.98");

        // Counts activities between resume and pause in ValueHolder.value, and records a leave_app
        // action whenever a pause brings the count to zero. For example, with one activity open
        // the count is 1, and pausing it drops the count to 0 and records leave_app.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                ValueHolder.value--;
                DebugLog.info("App", "onActivityStopped, total activities count: " + ValueHolder.value);

                // Clamped so a pause without a matching resume cannot leave the count negative.
                if (ValueHolder.value < 0) {
                    ValueHolder.value = 0;
                    DebugLog.info("App", "activities below zero");
                }
                if (ValueHolder.value == 0) {
                    CoinActionTracker.getInstance().trackAction("leave_app", 0);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ValueHolder.value++;

                DebugLog.info("App", "onActivityResumed, total activities count: " + ValueHolder.value);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

        });

        // Deletes the entries directly inside the app's external files directory on every process
        // start; any exception is only printed and startup continues.
        try {
            File dir = appContext.getExternalFilesDir(null);

            if (dir != null) {
                for (File f : dir.listFiles()) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.info(getClass().getName(), "zooopmaa onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        // Mandatory
        super.onTerminate();
    }

    /**
     * Receivers registered for com.vk.quiz.action tell commands apart by the "action" extra; this
     * one sends the long-poll reinit command.
     */
    public static void sendLongPollReinit() {
        Intent i = new Intent("com.vk.quiz.action");
        i.putExtra("action", "com.vk.quiz.action.longpoll.reinit");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
    }

    /**
     * MainActivity shows this text in its top banner for 4000 ms, but only while its receiver is
     * registered between onStart and onStop.
     */
    public static void sendMessageBroadcast(String message) {
        Intent i = new Intent("com.vk.quiz.action");
        i.putExtra("action", "com.vk.quiz.action.message");
        i.putExtra("text", message);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
    }

    /**
     * These run work on the main thread through mainHandler, which is null until onCreate assigns
     * it.
     */
    public static void post(Runnable r) {
        mainHandler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    /**
     * Removes only pending posts of this same Runnable instance.
     */
    public static void removeCallbacks(Runnable r) {
        mainHandler.removeCallbacks(r);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CleverImage.trimMemory(level);
    }

    /**
     * Keys for getTypeface, each mapped to one font file and one cache field.
     */
    public enum FontType {
        TYPE_REGULAR,
        TYPE_MEDIUM,
        TYPE_BOLD,
        TYPE_EXTRABOLD,
        SANS_BOLD,
        SANS_REGULAR
    }
}
