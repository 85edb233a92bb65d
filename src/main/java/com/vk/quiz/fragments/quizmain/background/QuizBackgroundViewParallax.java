/*
 * Fills the view with eight oversize image layers, parallax0 to parallax7, that shift with device
 * tilt. Construction computes the offset and builds the layers; attaching to a window registers an
 * accelerometer listener and detaching removes it. The listener stores a new reading in lastValues
 * only when X or Z changed by more than 0.6. applyParallax then animates every layer to a
 * translation proportional to that reading and to the layer's index.
 */
package com.vk.quiz.fragments.quizmain.background;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.vk.quiz.helpers.QuizUtils;

public class QuizBackgroundViewParallax extends FrameLayout {
    private float offsetPx;
    private View[] layers;
    private final int layerCount = 8;
    private final int maxOffsetDp = 150;

    SensorManager sensorManager;
    Sensor accelerometer;

    boolean sensorActive = false;

    float[] lastValues = new float[3];

    private DecelerateInterpolator interpolator = new DecelerateInterpolator(3.0f);


    public QuizBackgroundViewParallax(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSensor();
    }

    public QuizBackgroundViewParallax(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSensor();
    }

    /**
     * The context must be an Activity, because the screen size is read through its window manager;
     * any other context throws ClassCastException.
     */
    private void createLayers() {

        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        int screenWidth = size.x;

        Resources resources = getContext().getResources();
        final String packageName = getContext().getPackageName();

        // Each layer is wider and taller than the screen by twice the offset. Example: offsetPx
        // 300 on a 1080x1920 screen gives 1680x2520 layers with a left margin of -300 and a top
        // margin of -150.
        int layerWidth = (int) (screenWidth + offsetPx * 2);
        int layerHeight = (int) (screenHeight + offsetPx * 2);

        layers = new View[layerCount];

        for (int index = 0; index < layerCount; index += 1) {

            // getIdentifier returns 0 for a missing name, so all eight drawables parallax0 to
            // parallax7 must exist or getDrawable fails.
            int resourceId = resources.getIdentifier("parallax" + index, "drawable", packageName);
            Drawable drawable = ContextCompat.getDrawable(getContext(), resourceId);

            View layer = new View(getContext());

            android.widget.FrameLayout.LayoutParams layoutParams = new LayoutParams(layerWidth, layerHeight);
            layer.setLayoutParams(layoutParams);
            layer.setBackground(drawable);
            addView(layer);

            // The margins are written after addView into the same params object the layer holds,
            // so they apply at its next layout. The cast binds before the division, so the top
            // margin is the truncated integer half of -offsetPx.
            layoutParams.leftMargin = (int) (-offsetPx);
            layoutParams.topMargin = (int) -offsetPx / 2;

            layers[index] = layer;
        }
    }

    private void initSensor() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // offsetPx must be set before createLayers, which sizes and positions the layers from it.
        offsetPx = QuizUtils.dpToPxScaled(maxOffsetDp, getContext());
        createLayers();
    }

    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            switch(event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    float deltaX = Math.abs(lastValues[0] - event.values[0]);
                    float deltaY = Math.abs(lastValues[1] - event.values[1]);
                    float deltaZ = Math.abs(lastValues[2] - event.values[2]);
                    // Past the 0.6 threshold all three values are copied, though only X and Z feed
                    // applyParallax, as the horizontal and vertical shifts.
                    if (deltaX > 0.6f || deltaZ > 0.6f) {
                        for( int index = 0; index < 3; index +=1){
                            lastValues[index] = event.values[index];
                        }

                            applyParallax();


                    }



                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!sensorActive) {
            // sensorActive holds the result of registerListener, so a failed registration is tried
            // again on the next attach, and detach only unregisters a listener that was actually
            // added.
            sensorActive = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (sensorActive) {
            sensorManager.unregisterListener(sensorListener);
            sensorActive = false;
        }
        super.onDetachedFromWindow();
    }

    // Each further layer moves by a larger share of the offset
    private void applyParallax(){
        float powerIndex = 0f;

        for (int index = 0; index < layers.length; index += 1) {
            View layer = layers[index];
            // powerIndex runs 0, 0.125 up to 0.875, so layer 0 never moves. Example: an X reading
            // of 5 with offsetPx 300 gives layer 4 (0.5) a translation of 5 / 10 × 300 × 0.5 = 75
            // px, applied as -75.
            float translationX = lastValues[0] / 10f * offsetPx * powerIndex;
            float translationY = lastValues[2] / 10f * offsetPx * powerIndex;


            // Cancelling first lets a new reading replace an unfinished 2000 ms glide, which then
            // restarts from the layer's current position.
            layer.animate().cancel();
            layer.animate()
                    .setInterpolator(null)
                    .translationX(-translationX)
                    .translationY(-translationY)
                    .setDuration(2000)
                    .setInterpolator(interpolator)
                    .start();

            powerIndex += 0.125f;
        }
    }
}
