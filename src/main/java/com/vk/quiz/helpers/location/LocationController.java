/*
 * Defines the base class and static factory for location sources. createController stops any
 * current controller, then builds a fused controller when locationMode is 1 and Play Services is
 * available, or a GPS controller otherwise. The chosen controller is kept in a static field that
 * getCurrent returns. Subclasses implement start, stop and getProviderName, and share
 * lastLocation, started, activity and highAccuracy through protected fields. They broadcast
 * changes with notifyLocationChanged, which dispatches event type 0 through EventDispatcher from a
 * runnable passed to Live.post.
 */
package com.vk.quiz.helpers.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.vk.quiz.Live;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.QuizUtils;

public abstract class LocationController implements LocationListener {

    protected Location lastLocation;
    protected boolean started;
    protected Activity activity;
    protected boolean highAccuracy;
    private LocationManager locationManager;
    /**
     * Mode 1 selects the fused controller when possible. The field is private and nothing in this
     * class assigns it, so it stays 1.
     */
    private static int locationMode = 1;

    private static LocationController currentController;

    public static void createController(Activity activity) {
        // The class lock makes stopping the old controller and installing the new one a single
        // step for concurrent callers.
        synchronized (LocationController.class) {
            if (currentController != null) {
                // The old controller is stopped first so its update registrations are removed
                // before it is dropped.
                currentController.stop();
                currentController = null;
            }
            if (locationMode == 1 && isPlayServicesAvailable(activity)) {
                currentController = new FusedLocationController(activity);
            } else {
                currentController = new GpsLocationController(activity);
            }
            String message = String.format("Using %s controller", currentController.getProviderName());
            DebugLog.info("LocationController", message);
            QuizUtils.noop("LocationController: " + message);
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public abstract void start();

    public abstract void stop();

    public abstract String getProviderName();

    public LocationController(Activity activity) {
        this.activity = activity;
    }

    public static LocationController getCurrent() {
        return currentController;
    }

    /**
     * Logs when the GPS provider is off but still returns the cached fix, which may be null.
     */
    public Location getLastLocation() {
        Location location = lastLocation;
        if (!isGpsEnabled()) {
            DebugLog.error("LocationController", "GPS is disabled");
            QuizUtils.noop("GPS is disabled");
        }
        return lastLocation;
    }

    protected void restart() {
        stop();
        start();
    }

    /**
     * restart stops and then starts currentController, letting it rebuild its request with the new
     * interval; for example, the fused stop clears locationRequest. Nothing is restarted unless
     * this instance is started.
     */
    public void setHighAccuracy(boolean highAccuracy) {
        this.highAccuracy = highAccuracy;
        if (currentController != null && started) {
            currentController.restart();
        }
    }

    public boolean hasLocationPermission() {
        // Both fine and coarse location must be granted for this to return true.
        return ActivityCompat.checkSelfPermission(Live.appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(Live.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    protected void notifyLocationChanged() {
        // The event carries no arguments; listeners must call getCurrent().getLastLocation() to
        // read the new fix.
        Live.post(new Runnable() {
            @Override
            public void run() {
                EventDispatcher
                        .getInstance()
                        .dispatch(0);
            }
        });
    }

    /**
     * The manager is fetched lazily. Each provider check has its own try, so an exception leaves
     * that flag false. Only the GPS flag is returned.
     */
    public boolean isGpsEnabled() {
        if (locationManager == null) {
            locationManager = (LocationManager) Live.appContext.getSystemService(Context.LOCATION_SERVICE);
        }
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gpsEnabled;
    }
}
