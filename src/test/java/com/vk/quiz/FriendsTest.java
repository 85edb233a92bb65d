/*
 * Covers the friend features: the invite screen opened by a shortcut intent, its spinner without
 * network, bump by shaking near another player, and players nearby after a location prompt. Each
 * test starts signed in and then feeds the platform's inputs by hand. Intents go through the
 * activity controller, location through locateAt, accelerometer readings through shake, and the
 * other player's bump through bumpAs posting to the test server. The static helpers textView,
 * firstOf, scrolledTo and clickable search view trees, and CameraTest reuses them.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vk.quiz.activities.invites.InviteFriendsActivity;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.foreground.SeeService;
import com.vk.quiz.host.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** S1 invite friends with search (its spinner ends without network too), S2 bump (shake, coins, battle a bumped friend), S3 players near me. */
public class FriendsTest extends AppHarness {



    @Test
    public void inviteFriendsFromShortcutWithSearch() throws Exception {
        MainActivity main = startSignedIn();
        // The shortcut's action is delivered to the running main activity, which is expected to
        // start the invite screen.
        controller.newIntent(new Intent("com.vk.quiz.INVITE_FRIENDS"));
        // Robolectric records started activities instead of launching them, so the intent is read
        // back here.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InviteFriendsActivity.class.getName(), started.getComponent().getClassName());
        // The invite screen is built and brought up by hand from the recorded intent.
        ActivityController<InviteFriendsActivity> invite = Robolectric.buildActivity(InviteFriendsActivity.class, started).setup();
        Activity screen = invite.get();
        waitFor(() -> textView(screen.getWindow().getDecorView(), "Gleb Volkov") != null, 5000);
        EditText search = firstOf(screen.getWindow().getDecorView(), EditText.class);
        // Typing a prefix filters the list; a friend whose name does not match must drop out.
        search.setText("Gle");
        waitFor(() -> textView(screen.getWindow().getDecorView(), "Daria Lebedeva") == null, 5000);
        // clickable climbs from the name to the row that holds the click listener.
        clickable(textView(screen.getWindow().getDecorView(), "Gleb Volkov")).performClick();
        screen.findViewById(R.id.send_invites_button).performClick();
        // Sending the invites finishes the screen.
        waitFor(screen::isFinishing, 5000);
        assertEquals(screen.getString(R.string.invites_sent), ShadowToast.getTextOfLatestToast());
        // The server must record exactly one invited user, id 1004.
        assertTrue(me().getJSONArray("invited").toString().equals("[1004]"));
    }

    @Test
    public void inviteScreenWithoutNetworkStopsItsSpinner() {
        MainActivity main = startSignedIn();
        server.stop();                              // no network from here on
        controller.newIntent(new Intent("com.vk.quiz.INVITE_FRIENDS"));
        Activity screen = Robolectric.buildActivity(InviteFriendsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Even without network, the list must show rows.
        waitFor(() -> ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler_view)).getChildCount() > 0, 5000);
        // Up to 15 seconds are allowed for the failed load to remove the progress bar.
        waitFor(() -> find(screen.getWindow().getDecorView(), "progressBar") == null, 15000);
    }

    @Test
    public void shakeFindsPlayersNearbyEarnsCoinsAndOffersBattleWithFriend() throws Exception {
        MainActivity main = startSignedIn();
        locateAt(55.751, 37.618);
        int coins = me().optInt("coins");
        bumpAs("tok-1002", 55.7512, 37.6182); // Boris, a friend, shakes his phone close by
        shake(main);
        // The bumped player may appear either as a view with that id name or as text.
        waitFor(() -> find(main.getWindow().getDecorView(), "Boris") != null || textView(main.getWindow().getDecorView(), "Boris") != null, 8000);
        // The bump itself pays coins to the signed-in user.
        assertTrue(me().optInt("coins") > coins);
        click(clickable(textView(main.getWindow().getDecorView(), "Boris")));
        idle(500);
        click(clickable(textView(main.getWindow().getDecorView(), main.getString(R.string.play_battle_game))));
        idle(1500);
        // Offering a battle must open the battles history screen.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("BATTLES_HISTORY_FRAGMENT") != null);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void shakeDuringTheLiveGameShowsTheBumpedPlayerInThePanel() throws Exception {
        SeeService service = Robolectric.setupService(SeeService.class);
        // The real service's binder is registered, so the app's bindService call connects to this
        // service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SeeService.class), service.onBind(null));
        // The live game is started before sign-in, so the app shows the game's overlay.
        control("startGame");
        MainActivity main = startSignedIn();
        waitFor(() -> SceneService.getInstance().isSeeViewShown(), 15000);
        locateAt(55.751, 37.618);
        bumpAs("tok-1002", 55.7512, 37.6182);
        shake(main);
        waitFor(() -> textView(main.getWindow().getDecorView(), "Boris") != null, 8000);
        idle(1500);                           // the panel's intro
        Rect r = new Rect();
        // On a 360 by 640 dp screen, the name and coin views must end within the window's height,
        // not be pushed off the bottom.
        for (String id : new String[]{"name", "clevers_amount"})
            assertTrue(id, view(id).getGlobalVisibleRect(r) && r.bottom <= main.getWindow().getDecorView().getHeight());
    }

    @Test
    public void playersNearMeShowAfterLocationPrompt() {
        MainActivity main = startSignedIn();
        click(scrolledTo(main, main.getString(R.string.bump)));
        idle(500);
        click(clickable(textView(main.getWindow().getDecorView(), main.getString(R.string.allow_permission))));
        String[] perms = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        controller.pause();                   // the system's prompt is over the app; the phone knows where it is
        locateAt(55.751, 37.618);
        // Both requested permissions are reported as granted while the activity is paused.
        main.onRequestPermissionsResult(code, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        waitFor(() -> textView(main.getWindow().getDecorView(), "Egor") != null, 8000);
        assertTrue(screenText().contains("Zoya"));
        // The close button stays over the players and closes the screen.
        click(closeButton(main.getSupportFragmentManager().findFragmentByTag("BUMP_FRAGMENT").getView()));
        // The close button must remove the bump screen within 5 seconds.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("BUMP_FRAGMENT") == null, 5000);
    }

    @Test
    public void aFriendInvitedBeforeCannotBeInvitedAgain() throws Exception {
        MainActivity main = startSignedIn();
        controller.newIntent(new Intent("com.vk.quiz.INVITE_FRIENDS"));
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity first = Robolectric.buildActivity(InviteFriendsActivity.class, started).setup().get();
        waitFor(() -> textView(first.getWindow().getDecorView(), "Gleb Volkov") != null, 5000);
        clickable(textView(first.getWindow().getDecorView(), "Gleb Volkov")).performClick();
        first.findViewById(R.id.send_invites_button).performClick();
        waitFor(first::isFinishing, 5000);
        // The screen again: Gleb's row says he is invited, and a tap on it selects nobody.
        Activity again = Robolectric.buildActivity(InviteFriendsActivity.class, started).setup().get();
        waitFor(() -> textView(again.getWindow().getDecorView(), "Gleb Volkov") != null, 5000);
        clickable(textView(again.getWindow().getDecorView(), "Gleb Volkov")).performClick();
        com.vk.quiz.fragments.invite.FriendsAdapter adapter = (com.vk.quiz.fragments.invite.FriendsAdapter)
                ((android.support.v7.widget.RecyclerView) again.findViewById(R.id.recycler_view)).getAdapter();
        for (models.UserModel user : adapter.getSelectedUsers()) {
            assertTrue(user.getFirstName(), !user.isChecked());
        }
    }

    /**
     * Matched by the drawable's source resource, as recorded by the shadow. ImageViews without a
     * drawable are skipped, and the search is depth-first.
     */
    private static View closeButton(View v) {
        if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null
                && shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.close_36dp) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = closeButton(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shakes the phone: the accelerometer's readings swing back and forth. */
    private void shake(MainActivity main) {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added before the pause and resume, so the app finds one when it
        // registers again.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.pause().resume();          // the sensor and the location are taken up again
        idle(1500);
        // Five readings are sent, 130 ms apart: 0, 20, 0, 20, 0 on every axis.
        for (int i = 0; i < 5; i++) {
            // Each swing changes the vector's length by 20 times the square root of 3, about 34.6.
            float v = i % 2 == 0 ? 0f : 20f;
            SensorEvent e = org.robolectric.shadows.SensorEventBuilder.newBuilder().setValues(new float[]{v, v, v})
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).build();
            shadowOf(sensors).sendSensorEventToListeners(e);
            idle(130);
        }
    }

    /** Grants location; the GPS provider holds a last known location there, as on a device. */
    private void locateAt(double lat, double lon) {
        // Both permissions are granted in the application, so the app's permission checks pass
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // Nothing notifies listeners here; the app sees this location only when it next asks for
        // the last known one.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private void bumpAs(String token, double lat, double lon) throws Exception {
        // The bump is posted as another user, chosen by token, straight to the test server.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "method/execute.bump").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is form-encoded, with the coordinates appended as Java prints doubles, for
            // example lat=55.7512.
            out.write(("access_token=" + token + "&v=5.98&prod=1&func_v=1&lat=" + lat + "&lon=" + lon).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the whole response waits for the server to handle the bump before the local
        // shake begins.
        c.getInputStream().readAllBytes();
    }

    private JSONObject me() {
        try {
            // The same lookup as CameraTest's: user 1001 from the server's state, failing when
            // absent.
            JSONObject state = new JSONObject(control("state")).getJSONObject("response");
            for (int i = 0; i < state.getJSONArray("users").length(); i++)
                if (state.getJSONArray("users").getJSONObject(i).getInt("id") == 1001) return state.getJSONArray("users").getJSONObject(i);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no user 1001");
    }

    static TextView textView(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // A substring match, unlike BattleResultTest.withText's exact match. Subtrees that are not
        // VISIBLE are skipped.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        // Children are searched last to first, so when several views match, the one drawn on top
        // wins.
        if (root instanceof ViewGroup)
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                TextView v = textView(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    static <T extends View> T firstOf(View root, Class<T> type) {
        // Depth-first in child order, root included, with no visibility check.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }

    /** Scrolls the main screen's list until a view shows that text, as a user does. */
    static View scrolledTo(Activity a, String text) {
        View results = find(a.getWindow().getDecorView(), "continue_button"); // "battles finished while away" shows first
        if (results != null) results.performClick();
        // Gives the list up to 20 polls, 50 ms apart and idling the main looper each time, about
        // one second in all, to appear.
        for (int i = 0; i < 20 && find(a.getWindow().getDecorView(), "clever_recycler_view") == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) find(a.getWindow().getDecorView(), "clever_recycler_view");
        // Scrolls one position at a time until the text is visible, trying at most as many times
        // as the adapter has items.
        for (int i = 0; textView(a.getWindow().getDecorView(), text) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Each step measures and lays out the list at an exact 1080 by 1920 pixels, so the
            // scroll takes effect without a frame pass.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        return clickable(textView(a.getWindow().getDecorView(), text));
    }

    /**
     * Fails when no view was found. Otherwise it climbs the parents until one has a click
     * listener; when none has, it returns the topmost View ancestor.
     */
    static View clickable(View v) {
        assertTrue("no such view", v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }
}
