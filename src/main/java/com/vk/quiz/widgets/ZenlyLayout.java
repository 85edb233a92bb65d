/*
 * Watches the accelerometer for shakes and, on a shake, runs a chain of location-tagged
 * "execute.bump" VK API requests to find nearby users. start() starts location updates and
 * registers for accelerometer events; stop() reverses both. A shake needs three fast motion
 * samples without a gap over 500 ms, and the next shake is accepted only after 5 s. The chain
 * makes up to six requests, passes newly seen users to EventDispatcher, and blocks new shakes
 * until it finishes. resetBump() ends a running chain at its next step.
 */
package com.vk.quiz.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vk.quiz.Live;
import com.vk.quiz.api.ApiResponseParser;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.EventDispatcher;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.ReactiveVkRequest;
import com.vk.quiz.helpers.location.LocationController;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashSet;

import models.UserModel;

import org.json.JSONObject;

public class ZenlyLayout extends FrameLayout implements SensorEventListener {
  private SensorManager sensorManager;
  /**
   * -1 is the starting baseline for the axis readings; the first sample after start compares
   * against it with lastSampleTime 0, so the huge time gap keeps the computed speed tiny.
   */
  private float lastX = -1, lastY = -1, lastZ = -1;
  private long lastSampleTime;
  private long lastShakeTime;
  private long lastMotionTime;
  private boolean stopped;
  private boolean pending;
  private int shakeCount = 0;
  /**
   * Deduplicates users across the steps of one chain; it is cleared when the chain ends or a
   * request fails.
   */
  private final HashSet<Integer> seenUserIds = new HashSet<>();
  private boolean allowShake = true;

  public ZenlyLayout(final Context context) {
    super(context);
    initSensor(context);
  }

  public ZenlyLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initSensor(context);
  }

  public ZenlyLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initSensor(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ZenlyLayout(final Context context,
      final AttributeSet attrs,
      final int defStyleAttr,
      final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initSensor(context);
  }

  private void initSensor(final Context context) {
    sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
  }

  public void stop() {
    sensorManager.unregisterListener(this);

    final LocationController controller = LocationController.getCurrent();
    controller.stop();
  }

  public void start() {
    final LocationController controller = LocationController.getCurrent();
    controller.start();

    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (sensor != null) {
      sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
      QuizUtils.noop("Sensor registered");
    } else {
      QuizUtils.noop("Sensor = null");
    }
  }

  @Override
  public void onSensorChanged(final SensorEvent event) {
    final float x = event.values[0];
    final float y = event.values[1];
    final float z = event.values[2];

    final long now = System.currentTimeMillis();

    // Fast samples must come within 500 ms of each other to add up; a longer pause restarts the
    // count.
    if (now - lastMotionTime > 500) {
      shakeCount = 0;
    }

    if ((now - lastSampleTime) > 100) {
      final long diffTime = now - lastSampleTime;
      // Speed is the change in the summed axes per millisecond times 10000: a change of 30 over
      // 110 ms gives about 2727, which is above 2500 and counts toward a shake.
      final float speed =
          Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;

      if (speed > 2500) {
        shakeCount++;

        if (shakeCount >= 3) {
          // The 5 s cooldown and allowShake keep a new chain from starting while one is running.
          if (now - lastShakeTime > 5000 && allowShake) {
            lastShakeTime = now;
            shakeCount = 0;
            triggerShake();
          }
        }
        lastMotionTime = now;
      }

      lastSampleTime = now;

      lastX = x;
      lastY = y;
      lastZ = z;
    }
  }

  @Override
  public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    QuizUtils.noop("Accuracy changed for " + sensor.getName() + ": " + accuracy);
    DebugLog.error("Zenly", "Accuracy changed for " + sensor.getName() + ": " + accuracy);
  }

  private void triggerShake() {
    if (!allowShake) {
      DebugLog.error("Zenly", "Shake trigger: allowShake=false");
      QuizUtils.noop("Shake trigger: allowShake=false");
      return;
    }
    // Clears a previous resetBump so the new chain can run. Without a location nothing is sent and
    // allowShake stays true, so the next shake can try again.
    stopped = false;
    final Location location = LocationController.getCurrent().getLastLocation();
    if (location == null) {
      DebugLog.error("Zenly", "Shake trigger: location=null");
      QuizUtils.noop("Shake trigger: location=null");
      return;
    }
    Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

    if (vibe != null) {
      // Off and on durations in milliseconds starting with no delay; -1 means the pattern is not
      // repeated.
      final long[] pattern = { 0, 10, 100, 20, 100, 30 };
      vibe.vibrate(pattern, -1);
    }
    sendBump(0, location);

    QuizUtils.noop("Shake trigger location: "
        + location.getLatitude()
        + " "
        + location.getLongitude());
  }

  private void sendBump(final int step, final Location location) {
    // Steps 0 to 5 give six requests at most. Past that, or after resetBump, the chain ends:
    // shakes are allowed again and the seen set is cleared.
    if (step > 5 || stopped) {
      allowShake = true;
      pending = false;
      seenUserIds.clear();
      return;
    }
    allowShake = false;
    final ReactiveVkRequest request = new ReactiveVkRequest<>("execute.bump");

    request.addParameter("prod", 1)
        .addParameter("func_v", 1)
        .addParameter("lat", location.getLatitude())
        .addParameter("lon", location.getLongitude());

    DebugLog.info("ZenlyLayoutError",
        "lat: " + location.getLatitude() + ", lon: " + location.getLongitude());

    request.executeWithListener(new VKRequest.VKRequestListener() {
      @Override
      public void onError(final VKError error) {
        allowShake = true;
        seenUserIds.clear();
        DebugLog.error("ZenlyLayoutError", String.valueOf(error));
      }

      @Override
      public void onComplete(final VKResponse response) {
        super.onComplete(response);
        try {
          final JSONObject object = response.json.optJSONObject("response");
          QuizUtils.noop("API bump response: " + object.toString());
          final ArrayList<UserModel> users = new ArrayList<>();

          // The count before this response lets the dispatch flag mark the first response of the
          // chain that brings any users.
          final int prevUniqueUsers = seenUserIds.size();

          if (!object.isNull("users")) {
            final ArrayList<UserModel> usersList =
                ApiResponseParser.parseUsers(object.optJSONArray("users"));

            if (usersList.size() != 0 || seenUserIds.size() != 0) {
              for (UserModel user : usersList) {
                if (!seenUserIds.contains(user.getId())) {
                  seenUserIds.add(user.getId());
                  users.add(user);
                }
              }
            }
          }
          // Skipped once resetBump has run, so a chain in flight stops reporting.
          if (!stopped) {
            EventDispatcher.getInstance()
                .dispatch(1, users, object.optInt("bonus"),
                    prevUniqueUsers == 0 && users.size() != 0);
          }
          // After the last step with no users seen at all, a banner is shown with an empty list,
          // which gives its no-users text.
          if (step >= 5 && seenUserIds.size() == 0) {
            new BumpNotification(getContext()).show(users);
          }
        } catch (final Throwable t) {
          DebugLog.errorWithThrowable("ZenlyLayoutError", String.valueOf(t), t);
        }
        // The next step is scheduled even when parsing threw. Steps 0 and 1 wait 500 ms and later
        // steps wait 1500 ms. A failed request ends the chain in onError and schedules nothing.
        Live.postDelayed(new Runnable() {
          @Override
          public void run() {
            sendBump(step + 1, location);
          }
        }, step >= 2 ? 1500 : 500);
      }
    });
  }

  /**
   * Does not cancel a request in flight; the chain ends when its next sendBump sees stopped.
   */
  public void resetBump() {
    stopped = true;
    allowShake = true;
  }
}
