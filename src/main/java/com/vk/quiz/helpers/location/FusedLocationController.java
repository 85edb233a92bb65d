/*
 * Provides a location source built on the Google Play Services fused provider. start creates the
 * client once, requests the last known fix and registers high-priority periodic updates whose
 * interval depends on highAccuracy. The one-shot fix comes back through onSuccess and
 * handleLocation into onLocationChanged, which stores it and broadcasts through
 * notifyLocationChanged under a distance and time throttle. Periodic results from locationCallback
 * only overwrite lastLocation and do not notify. stop removes the callback and clears
 * locationRequest, so the next start registers again with the current accuracy setting.
 */
package com.vk.quiz.helpers.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.vk.quiz.helpers.QuizUtils;

public class FusedLocationController extends LocationController implements OnSuccessListener {

    private FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Starts at 0, so the time check cannot block the first notification.
     */
    private long lastUpdateTime;

    FusedLocationController(Activity activity) {
        super(activity);
        // Keeps the last non-null fix of each batch as lastLocation without broadcasting it.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        lastLocation = location;
                    } else {
                        QuizUtils.noop("FusedLocationController: Location = null");
                    }
                }
            }
        };
    }

    @Override
    public void start() {
        startFusedUpdates();
    }

    @SuppressLint("MissingPermission")
    private void startFusedUpdates() {
        if (!hasLocationPermission()) {
            QuizUtils.noop("locationClient = null or permission is not granted");
            return;
        }
        try {
            // The client is created once, so the last-location query runs only on the first start.
            // Binding the listener to the activity ties its delivery to that activity's lifecycle.
            if (fusedClient == null) {
                fusedClient = LocationServices.getFusedLocationProviderClient(activity);
                fusedClient.getLastLocation().addOnSuccessListener(activity, this);
            }
            // A non-null request means updates are already registered, so a repeated start does
            // not register them twice.
            if (locationRequest == null) {
                // With highAccuracy, updates arrive every 3 s but no faster than every 2 s;
                // without it, every 30 s but no faster than every 20 s.
                locationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setFastestInterval(highAccuracy ? 2000 : 20000)
                        .setInterval(highAccuracy ? 3000 : 30000);
                fusedClient
                        .requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                QuizUtils.noop("location client onFailure: " + e.getMessage());
                            }
                        });
            }
            // Reached only when nothing above threw, including when the client and request already
            // existed.
            started = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        if (fusedClient != null) {
            if (locationCallback != null) {
                fusedClient.removeLocationUpdates(locationCallback);
            }
            // The client is kept, but clearing the request lets start register updates again.
            locationRequest = null;
        }
        started = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        Location previous = lastLocation;
        lastLocation = location;
        // Notifies on the first fix, or after a move of more than 20 m when at least 1 s has
        // passed since the last notification. For example, a 25 m move 0.5 s after the last
        // notification updates lastLocation but sends no event.
        if ((previous == null || previous.distanceTo(location) > 20) && Math.abs(lastUpdateTime - System.currentTimeMillis()) >= 1000) {
            notifyLocationChanged();
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSuccess(Object o) {
        handleLocation((Location) o);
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
        // Used in the log message written by createController.
        return "FUSED";
    }

    public void handleLocation(Location location) {
        if (location != null) {
            onLocationChanged(location);
        } else {
            QuizUtils.noop("FusedLocationController.onSuccess: location = null");
        }
    }
}
