/*
 * A FrameLayout that stacks six oversized image layers, drawables found by the names "parallax0"
 * to "parallax5", and shifts them on gravity-sensor events to make a tilt-driven parallax. Every
 * constructor gets the sensor manager and gravity sensor, computes translationLimit and builds the
 * layers. startListening registers the listener, rebuilding the layers if they were removed, and
 * stopListening unregisters it and can drop the views. The listener smooths gravity, turns it into
 * pitch and roll, and writes their change into shared offset fields that moveLayers applies,
 * moving higher-indexed layers further.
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
import android.widget.FrameLayout;

import com.vk.quiz.helpers.QuizUtils;

public class QuizBackgroundViewParallax2 extends FrameLayout {
    SensorManager sensorManager;
    Sensor sensor;
    private final int layerCount = 6;
    private final int baseSize = 350;
    /**
     * Weight kept from the previous filtered value, so each new reading contributes 90%; static,
     * so every instance shares it.
     */
    static float smoothing = 0.1f;
    static float speedFactor = 0.1f;
    boolean registered = false;
    public QuizBackgroundViewParallax2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSensors();
    }

    public QuizBackgroundViewParallax2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSensors();
    }

    public QuizBackgroundViewParallax2(Context context) {
        super(context);
        initSensors();
    }

    public void startListening(){
        // The constructors already build the layers, so this only rebuilds them after
        // stopListening(true) has removed them.
        if(getChildCount() == 0){
            createLayers();
        }
        if(sensor != null && sensorManager != null) {
            // registered takes registerListener's result, so it stays false if registration fails.
            registered = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }
    public void stopListening(boolean removeViews){
        if(sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        registered = false;
        if(removeViews){
            removeAllViews();
            // The array keeps its length, so the listener's null check on its last entry sees null
            // after removal.
            for (int i = 0; i < layers.length; i++) {
                layers[i] = null;
            }
        }
    }
    private void createLayers(){
        // The context must be an Activity, or this cast throws ClassCastException.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
        Resources resources = getContext().getResources();
        String pkgName = getContext().getPackageName();

        // Each layer is the screen size plus translationLimit on every side, with negative margins
        // centering it, so a translation up to ±translationLimit exposes no edge; e.g. width 1080
        // and limit 700 give 2480 px with leftMargin -700.
        int viewWidth = (int) (width + translationLimit * 2);
        int viewHeight = (int) (height + translationLimit * 2);
        layers = new View[layerCount];
        for (int i = 0; i < layerCount; i++) {
            Drawable image =
                    ContextCompat.getDrawable(getContext(), resources.getIdentifier("parallax" + i, "drawable", pkgName));
            View view = new View(getContext());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
            view.setLayoutParams(params);
            view.setBackground(image);
            this.addView(view);

            params.leftMargin = (int) -translationLimit;
            params.topMargin = (int) -translationLimit;

            layers[i] = view;
        }
    }

    private void initSensors(){
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor can return null on devices without a gravity sensor, which
        // startListening checks before registering.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        translationLimit = QuizUtils.dpToPxScaled(baseSize, getContext());
        // Building the layers here means layers is non-null before any sensor event arrives.
        createLayers();
    }
    public boolean isRegistered(){
        return registered;
    }

    /**
     * Filtered gravity, angles in degrees, and per-event angle changes, shared between the
     * listener and moveLayers.
     */
    float gravityX;
    float gravityY;
    float gravityZ;
    double pitch;
    double roll;
    double offsetX;
    double offsetY;
    private float translationLimit;
    /**
     * Pitch and roll of the previous event; both start at 0, so the first event's offset is the
     * whole angle.
     */
    double lastAngles[] = new double[2];
    private View[] layers;
    /**
     * Sign multipliers that flip while the deepest layer would leave its bounds.
     */
    double directionX = 1;
    double directionY = 1;
    private void moveLayers(){
        if(offsetX == 0 && offsetY == 0) return;
        View currentLayer;
        for (int i = 0; i < layers.length; i++) {
            currentLayer = layers[i];
            double x;
            double y;
            // Multiplier i*10+1 gives 1 for layer 0 up to 51 for layer 5; an offset of 2 moves
            // layer 5 by 2*51*0.1 = 10.2 px. Y is subtracted, so vertical motion is inverted.
            x = (currentLayer.getTranslationX() + (offsetX * (i * 10 + 1) * speedFactor));
            y = (currentLayer.getTranslationY() - (offsetY * (i * 10 + 1) * speedFactor));
            currentLayer.setTranslationX((float) x);
            currentLayer.setTranslationY((float) y);
        }
    }
    SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_GRAVITY:
                    // Exponential low-pass; from 0 with a reading of 9.8, the value becomes
                    // 0.9*9.8 = 8.82.
                    gravityX = smoothing * gravityX + (1 - smoothing) * event.values[0];
                    gravityY = smoothing * gravityY + (1 - smoothing) * event.values[1];
                    gravityZ = smoothing * gravityZ + (1 - smoothing) * event.values[2];

                    pitch = Math.atan2(gravityX, gravityZ)*180.0/Math.PI;
                    roll = Math.atan2(gravityY,
                            Math.sqrt(gravityX*gravityX + gravityZ*gravityZ))*180.0/Math.PI;

                    // Normalize the gravity vector
                    double sqSum = Math.sqrt(gravityX*gravityX + gravityY*gravityY + gravityZ*gravityZ);
                    double normX = gravityX, normY = gravityY, normZ = gravityZ;
                    if (sqSum != 0) {
                        normX /= sqSum;
                        normY /= sqSum;
                        normZ /= sqSum;
                    }

                    // When normZ is zero, pitch keeps the value computed from the raw vector
                    // above.
                    if (normZ != 0) {
                        pitch = Math.atan2(normX, normZ)*180.0/Math.PI;
                    }
                    // roll briefly holds the horizontal magnitude; if that is zero, roll stays 0
                    // rather than becoming an angle.
                    roll = Math.sqrt(normX*normX + normZ*normZ);
                    if (roll != 0) {
                        roll = Math.atan2(normY, roll) * 180.0/Math.PI;
                    }

                    double xOff = pitch - lastAngles[0];
                    double yOff = roll - lastAngles[1];
                    final View deepiestLayer = layers[layers.length - 1];
                    if (deepiestLayer != null){
                        // 51 matches the deepest layer's multiplier (5*10+1), so these lines
                        // predict where that layer would land.
                        double delta = 51;
                        double potentialHoriz = deepiestLayer.getTranslationX() + (xOff * delta * speedFactor);
                        double potentialVert = deepiestLayer.getTranslationY() - (yOff * delta * speedFactor);
                        // Out of range, offsetX is not updated and directionX flips, so the
                        // previous offset is reapplied reversed; in range, the direction resets to
                        // 1 and the new change is taken.
                        if(potentialHoriz > translationLimit || potentialHoriz < -translationLimit){
                            directionX *= -1;
                        }
                        else {
                            directionX = 1;
                            offsetX = xOff;
                        }
                        if(potentialVert > translationLimit || potentialVert < -translationLimit){
                            directionY *= -1;
                        }else {
                            directionY = 1;
                            offsetY = yOff;
                        }
                        offsetX *= directionX;
                        offsetY *= directionY;
                        // After normalization, a Y component above 0.99 means gravity lies almost along
                        // the Y axis. Horizontal movement is suppressed there.
                        if(normY > 0.99){
                            offsetX = 0;
                        }
                        // atan2 wraps at ±180, so a tilt from 179 to -179 gives a change of -358,
                        // which these checks zero out.
                        if(offsetX > 180){
                            offsetX = 0;// discard implausible jumps in sensor output
                        }
                        if(offsetX < -180){
                            offsetX = 0;
                        }
                        if(offsetY > 180){
                            offsetY = 0;
                        }
                        if(offsetY < -180){
                            offsetY = 0;
                        }
                        // The angles are stored on every event, even when an offset was rejected.
                        lastAngles[0] = pitch;
                        lastAngles[1] = roll;

                        // Changes of 0.1 degree or less skip moving the layers.
                        if(Math.abs(offsetX) > 0.1 || Math.abs(offsetY) > 0.1){
                            moveLayers();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
