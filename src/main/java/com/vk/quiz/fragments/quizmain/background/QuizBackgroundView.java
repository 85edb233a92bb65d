/*
 * Layers a full-size ParallaxView under a 260 dp header that holds RublesBackground inside a
 * FadingEdgeLayout faded at its bottom edge. The gravity sensor drives the parallax. Each reading
 * is low-pass filtered and turned into pitch and roll in degrees. The change since the last
 * reading, with its sign flipped when layer 5 would pass the margin, offsets the parallax layers.
 * Scroll callbacks slide the header up and fade it out. startListening and stopListening register
 * and unregister the sensor, and stopListening(true) removes the children, which startListening
 * rebuilds when none remain.
 */
package com.vk.quiz.fragments.quizmain.background;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bosphere.fadingedgelayout.FadingEdgeLayout;
import com.vk.quiz.helpers.QuizUtils;

public class QuizBackgroundView extends FrameLayout
{
    private ParallaxView parallaxView;
    private FadingEdgeLayout fadingEdgeLayout;
    private RublesBackground rublesBackground;
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Header height in pixels; it sets the header's size, its fade length and the hidden offset,
     * and scales the scroll fade.
     */
    private final int headerHeight = QuizUtils.dpToPx(260F);

    //*****************************************************************************************
    //  Sensors
    //*****************************************************************************************

    private boolean listening = false;

    /**
     * Weight kept from the previous filtered value, so the new reading weighs 0.9: from 0, a
     * reading of 9.8 gives 8.82.
     */
    private static float SMOOTHING = 0.1f;

    // scale commonly used for parallax:
    // 0.1 is 10%
    private static float PARALLAX_SCALE = 0.1f;

    // Low-pass filter state, kept in sensor units
    private float filteredX;
    private float filteredY;
    private float filteredZ;

    // Gravity sensor values
    private float gravityX;
    private float gravityY;
    private float gravityZ;

    // Angles
    private double pitch;
    private double roll;
    private double tiltX;
    private double tiltY;
    // Angles of the previous reading, used to get the change since then
    private double[] lastAngles = new double[2];
    // Direction of movement on each axes
    private double directionX = 1;
    private double directionY = 1;

    /**
     * For each gravity event: filter the reading, derive the angles, take the change since the
     * last event, check it against layer 5's position, then apply it.
     */
    SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override public void onSensorChanged(SensorEvent event)
        {
            switch (event.sensor.getType()) {

                // Low-pass filtering of the gravity readings
                case Sensor.TYPE_GRAVITY:
                    gravityX = filteredX = SMOOTHING * filteredX + (1 - SMOOTHING) * event.values[0];
                    gravityY = filteredY = SMOOTHING * filteredY + (1 - SMOOTHING) * event.values[1];
                    gravityZ = filteredZ = SMOOTHING * filteredZ + (1 - SMOOTHING) * event.values[2];
                    // Angles are in degrees; a device lying flat (x 0, y 0, z 9.8) gives pitch 0
                    // and roll 0.
                    pitch = Math.atan2(gravityX, gravityZ) * 180 / Math.PI;

                    roll = Math.atan2(gravityY,
                            Math.sqrt((gravityX * gravityX) + (gravityZ * gravityZ))) * 180 / Math.PI;

                    // Scales the vector to length 1 so gravityY falls in -1..1 for the upright
                    // test below; a zero vector is left as it is to avoid dividing by zero.
                    double gravity = Math.sqrt(gravityX * gravityX + gravityY * gravityY + gravityZ * gravityZ);
                    if (gravity != 0) {
                        gravityX = (float) (gravityX / gravity);
                        gravityY = (float) (gravityY / gravity);
                        gravityZ = (float) (gravityZ / gravity);
                    }

                    // Recompute the angles from the normalized vector
                    if (gravityZ != 0.0f)
                        pitch = 180.0 * Math.atan2(gravityX, gravityZ) / Math.PI;

                    roll = Math.sqrt((gravityX * gravityX) + (gravityZ * gravityZ));
                    if (roll != 0) {
                        roll = 180.0 * Math.atan2(gravityY, roll) / Math.PI;
                    }

                    double deltaPitch = QuizBackgroundView.this.pitch - lastAngles[0];
                    double deltaRoll = QuizBackgroundView.this.roll - lastAngles[1];

                    // Layer 5 is the reference for the bounds check. With no rect yet, the event
                    // is dropped before lastAngles is updated, so the next change is measured from
                    // the older angles.
                    RectF rf = parallaxView.getRects()[5];
                    if (rf == null) return;
                    double opposideX = rf.left + (parallaxView.layerSpeed(5) * deltaPitch * PARALLAX_SCALE);
                    double opposideY = rf.top - (parallaxView.layerSpeed(5) * deltaRoll * PARALLAX_SCALE);

                    // If moving layer 5 by this change would take it past plus or minus the
                    // margin, the direction flips and tiltX keeps its previous value, which the
                    // flip then reverses.
                    if (opposideX > ParallaxView.Companion.getMargin()
                            || opposideX < -ParallaxView.Companion.getMargin()) {
                        directionX *= -1;
                    } else {
                        tiltX = deltaPitch;
                    }

                    if (opposideY > ParallaxView.Companion.getMargin()
                            || opposideY < -ParallaxView.Companion.getMargin()) {
                        directionY *= -1;
                    } else {
                        tiltY = deltaRoll;
                    }

                    tiltX *= directionX;
                    tiltY *= directionY;

                    // Near upright, with normalized gravityY above 0.99, x and z are close to
                    // zero, so the pitch taken from their atan2 is unstable and the horizontal
                    // tilt is dropped.
                    if (gravityY > 0.99) {
                        tiltX = 0;
                    }

                    // Changes beyond 180 degrees come from atan2 wrapping around, so they are
                    // discarded: pitch moving from 179 to -179 gives -358.
                    if (tiltX > 180) {
                        tiltX = 0;
                    }

                    if (tiltX < -180) {
                        tiltX = 0;
                    }

                    if (tiltY > 180) {
                        tiltY = 0;
                    }

                    if (tiltY < -180) {
                        tiltY = 0;
                    }

                    lastAngles[0] = QuizBackgroundView.this.pitch;
                    lastAngles[1] = QuizBackgroundView.this.roll;

                    // Changes of 0.1 degree or less on both axes are treated as noise and not
                    // applied.
                    if (Math.abs(tiltX) > 0.1 || Math.abs(tiltY) > 0.1) {
                        applyParallax();
                    }

                    break;
            }
        }
    };

    public QuizBackgroundView(Context context)
    {
        super(context);
        initSensors();
    }

    public QuizBackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSensors();
    }

    public QuizBackgroundView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initSensors();
    }

    public void startListening()
    {
        // Rebuilds the children after stopListening(true) removed them. listening records whether
        // registration succeeded; with no gravity sensor, nothing is registered.
        if(getChildCount() == 0){
            initChildViews();
        }
        if (sensor == null || sensorManager == null) return;
        listening = sensorManager.registerListener(sensorListener, sensor,
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stopListening(boolean removeViews)
    {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        listening = false;
        // Drops the children and resets the parallax view; the next startListening builds new
        // ones.
        if(removeViews){
            removeAllViews();
            parallaxView.reset();
        }
    }

    private void initSensors()
    {
        sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a gravity sensor, a case startListening checks for.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        initChildViews();
    }

    private void initChildViews(){
        parallaxView = new ParallaxView(getContext());
        addView(parallaxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parallaxView.loadBitmaps();

        rublesBackground = new RublesBackground(getContext());
        fadingEdgeLayout = new FadingEdgeLayout(getContext());
        fadingEdgeLayout.addView(rublesBackground);
        fadingEdgeLayout.setFadeSizes(0, 0, headerHeight, 0);
        fadingEdgeLayout.setFadeEdges(false, false, true, false);
        addView(fadingEdgeLayout, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        // The header starts fully hidden above the top. hiddenOffset is already set here, because
        // field initializers run before the constructor body calls this.
        fadingEdgeLayout.setTranslationY(hiddenOffset);
    }

    private void applyParallax()
    {
        double dx = 0;
        double dy = 0;


        if (tiltX != 0 || tiltY != 0) {
            // Scales the angle change, so a tiltX of 5 gives dx 0.5; y is negated, matching the
            // minus sign used for the top edge in the bounds check.
            dx = (tiltX) * PARALLAX_SCALE;
            dy = (-tiltY) * PARALLAX_SCALE;
            if (parallaxView != null) {
                parallaxView.offsetRects(dx, dy);
            }
        }
    }

    private float hiddenOffset = -headerHeight;
    private float scrollOffset = 0;

    /**
     * dy adds up in scrollOffset, the header moves up by that amount, and the background fades in
     * proportion: with a 780 px header, 390 px scrolled gives alpha 0.5.
     */
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        scrollOffset += dy;
        fadingEdgeLayout.setTranslationY(-scrollOffset);
        float fraction = scrollOffset / headerHeight;
        rublesBackground.setAlpha(1 - fraction);
    }

    public void fadeOut()
    {
        // Animates only the header's alpha, over 200 ms; fadeIn below uses the default duration.
        fadingEdgeLayout.animate().alpha(0).setDuration(200).start();
    }

    public void fadeIn()
    {
        fadingEdgeLayout.animate().alpha(1f).start();
    }

    /**
     * Puts the header at translation 0, fully shown rather than at hiddenOffset, and restarts the
     * scroll count so the next onScrolled measures from here.
     */
    public void resetScroll()
    {
        fadingEdgeLayout.setTranslationY(0);
        rublesBackground.setAlpha(1F);
        scrollOffset = 0;
    }
}
