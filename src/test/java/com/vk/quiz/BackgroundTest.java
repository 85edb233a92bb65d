/*
 * Robolectric tests on the ShellHarness shell. One signs in, picks the tutorial video activity out
 * of the started intents, opens it and closes it. The other fakes an LTE connection, broadcasts a
 * connectivity change and reads the subtype the receiver stored in a static field.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.vk.quiz.activities.TutorialVideoActivity;
import com.vk.quiz.foreground.NetworkStateReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A12 the tutorial video on first entry; A22 the network-state receiver records the connection. */
public class BackgroundTest extends ShellHarness {

    @Test
    public void firstEntryPlaysTheTutorialVideoUntilClosed() {
        startSignedIn();
        // Sign-in may start other activities first, so the queue of started intents is drained
        // until the tutorial's one turns up.
        Intent started = shadowOf(activity()).getNextStartedActivity();
        while (started != null && !TutorialVideoActivity.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(activity()).getNextStartedActivity();
        assertTrue(started.getStringExtra("url").endsWith(".m3u8"));
        // The activity is built from the captured intent so it gets the same url extra. setup runs
        // it through create, start and resume.
        ActivityController<TutorialVideoActivity> video = Robolectric.buildActivity(TutorialVideoActivity.class, started).setup();
        // This lets the player's posted work run before the close icon is tapped.
        idle(300);
        video.get().findViewById(R.id.close_icon).performClick();
        assertTrue(video.get().isFinishing());
    }

    @Test
    public void connectivityChangeRecordsTheNetworkSubtype() {
        startSignedIn();
        ConnectivityManager cm = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed manager now reports a connected mobile network with subtype LTE, which is
        // what the receiver reads when the broadcast arrives.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle(100);
        // networkSubtype is static, so the test reads the receiver's result without holding an
        // instance.
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, NetworkStateReceiver.networkSubtype);
    }
}
