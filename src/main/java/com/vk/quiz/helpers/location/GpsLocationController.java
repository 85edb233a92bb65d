/*
 * Provides a location source that uses the platform LocationManager with only the GPS provider.
 * start posts a task to QuizUtils.helperThread. That task registers this object for GPS updates,
 * seeds lastLocation from the last known fix when none is stored, and notifies once if any
 * location is known. stop posts the removal to the same thread. onLocationChanged ignores fixes
 * from other providers and applies a 20 m / 1 s throttle before broadcasting through
 * notifyLocationChanged.
 */
package com.vk.quiz.helpers.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.vk.quiz.Live;
import com.vk.quiz.helpers.QuizUtils;

import java.util.List;

public class GpsLocationController extends LocationController implements LocationListener {

    private LocationManager locationOldManager;
    private long lastUpdateTime;

    GpsLocationController(Activity activity) {
        super(activity);
        locationOldManager = (LocationManager) Live.appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void start() {
        requestGpsUpdates();
    }

    @SuppressLint("MissingPermission")
    private void requestGpsUpdates() {
        QuizUtils.helperThread.post(new Runnable() {
            @Override
            public void run() {
                if (locationOldManager != null && hasLocationPermission()) {
                    // Setting the time at registration means fixes arriving within the first
                    // second are stored but not broadcast. The initial notification below does not
                    // check the throttle.
                    lastUpdateTime = System.currentTimeMillis();
                    List<String> providers = locationOldManager.getAllProviders();
                    if (providers.contains(LocationManager.GPS_PROVIDER)) {
                        // A 1 ms minimum time and a 0 m minimum distance ask for every fix;
                        // throttling happens in onLocationChanged instead.
                        locationOldManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, GpsLocationController.this);
                        if (lastLocation == null) {
                            lastLocation = locationOldManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                    if (lastLocation != null) {
                        notifyLocationChanged();
                    }
                } else {
                    QuizUtils.noop("Location manager = null or permission is not granted");
                }
            }
        });
        // Set at once, before the posted registration runs, and whether or not that registration
        // succeeds.
        started = true;
    }

    @Override
    public void stop() {
        started = false;
        if (locationOldManager == null || !hasLocationPermission()) {
            return;
        }
        // Removal is posted to the helper thread so it runs after any pending registration.
        QuizUtils.helperThread.post(new Runnable() {
            @Override
            public void run() {
                locationOldManager.removeUpdates(GpsLocationController.this);
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only GPS fixes update state. A fix counts when it is the first, or lies more than 20 m
        // from the previous one, with at least 1 s since the last notification.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            Location previous = lastLocation;
            lastLocation = location;
            if ((previous == null || previous.distanceTo(location) > 20) && Math.abs(lastUpdateTime - System.currentTimeMillis()) >= 1000) {
                notifyLocationChanged();
                lastUpdateTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public String getProviderName() {
        return "NORMAL";
    }
}
