/*
 * Draws a square compass-oriented radar of nearby location points around the user's avatar,
 * redrawing every frame. Accelerometer and magnetometer events are low-pass filtered and turned
 * into a heading, tilt flags and a field-strength check; a 700 ms timer pulls the last location
 * from LocationController, refreshes magnetic declination and recomputes state. onDraw projects
 * each unused point to Mercator, scales it to pixels, rotates it by the heading and sets the
 * nearby state that picks glows, pulse speed, labels and whether the avatar can be tapped. Nothing
 * but the frame loop runs until start() is called; stop() undoes it, and a listener receives
 * sensor, tap and empty-list events.
 */
package com.vk.quiz.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.location.LocationController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import models.LocationPoint;
import models.UserModel;

/**
 * Radar view that shows nearby location points, oriented by the compass.
 */
public class NearbyPointsView extends View implements SensorEventListener {

    /**
     * Callbacks fired from sensor handling, touch handling and setLocations; every call site
     * checks that a listener is set first, so with none set the events are dropped.
     */
    public interface NearbyPointsListener {
        /**
         * Called when the magnetic sensor becomes unreliable or reliable again.
         * @param isNear true while sensor accuracy is low or the field is too strong
         */
        void onNearChanged(boolean isNear);

        /**
         * If user tap on avatar in near view.
         */
        void onTap();

        /**
         * Called, when no points to show.
         */
        void onNoPoints();

        /**
         * Called when the magnetic field reading is zero or its accuracy is negative.
         */
        void onMagneticUnavailable();
    }

    // данные
    private Location currentLocation;
    /**
     * Holds only points not marked used, copied in by setLocations; drawPoints walks it every
     * frame and its size is the big number in the total label.
     */
    private ArrayList<LocationPoint> locations;
    private UserModel userModel;
    /**
     * When true, points, the progress arc and the scan icon are hidden and only the looking-for
     * text is drawn; updateState recomputes it.
     */
    private boolean noLocations = true;
    /**
     * Set by drawPoints when any point lies inside the near ring; switches glow colour, pulse
     * speed, labels and whether a tap on the centre is accepted.
     */
    private boolean pointNearby;
    /**
     * The last point in list order found within nearRadius during the latest drawPoints pass, or
     * null; it picks orange over yellow and the faster pulse.
     */
    private LocationPoint closestPoint;
    /**
     * While true, updateState forces noLocations regardless of location or points.
     */
    boolean lookingForPoints = false;
    private LocationController locationController;
    /**
     * Heading in degrees used to rotate the dots, updated only by updateOrientation from averaged
     * sin and cos.
     */
    private float azimuth = 0.0f;

    // сенсоры
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Filtered sensor vectors; updateOrientation nulls both after each attempt, so the next
     * reading of each sensor restarts its filter from the raw values (lowPass returns the input
     * when output is null).
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientation = new float[3];
    private float pitch;
    private float roll;
    /**
     * Magnitude of the last raw magnetometer vector in microtesla; drawing is skipped at 90 or
     * above and at exactly 0, so the starting value of 100 keeps the radar blank until the first
     * magnetometer event.
     */
    private double magneticStrength = 100.0;
    /**
     * Read by updateNear, where a value below 2 counts as near, and notifyMagneticLost, where a
     * negative value counts as unavailable.
     */
    private int accuracy = 3;
    /**
     * True while smoothed pitch or roll is beyond ±maxTilt; drawLabels then adds the horizon hint.
     */
    boolean tilted = false;
    /**
     * Ten-sample rolling averages of sin and cos of the heading, so averaging works across the
     * ±180° wrap: 179° and -179° average to about 180°, not 0°.
     */
    private RollingFloatList azimuthSinFilter = new RollingFloatList(10);
    private RollingFloatList azimuthCosFilter = new RollingFloatList(10);
    private RollingFloatList magneticFilter = new RollingFloatList(20);
    /**
     * Last value sent to onNearChanged; it starts false, so the first callback comes only when the
     * near condition first becomes true.
     */
    private boolean wasNear;
    /**
     * Degrees from GeomagneticField at the last location; added to the magnetic heading so dots
     * are placed against true north.
     */
    private float declination = 0.0f;
    /**
     * Starts true, so the first start() registers sensors, and onDraw draws no content until then.
     */
    private boolean stopped = true;

    /**
     * Created in start and cancelled and nulled in stop, because a cancelled java.util.Timer
     * cannot schedule again.
     */
    private Timer timer;
    private ValueAnimator animator;
    /**
     * Linear 0..1 value of the repeating animator; drives the pulse radius and its fade.
     */
    private float animFraction;
    private LinearInterpolator interpolator;

    // paints
    private Paint ringPaint;
    private Paint pulsePaint;
    private RectF ringArc;
    private RectF spareRect;
    private Paint dotPaint;

    private TextPaint labelPaint;
    private TextPaint bigTextPaint;
    private TextPaint distanceTextPaint;
    private TextPaint horizonPaint;

    private Bitmap avatarBitmap;
    private Bitmap scanBitmap;
    private Rect avatarRect;
    private Rect scanRect;
    private Paint bitmapPaint;

    // radial gradients
    private RadialGradient ringShader;
    private LinearGradient horizonShader;

    private RadialGradient outerGlow;
    private RadialGradient midGlow;
    private RadialGradient centerGlowEmpty;
    private RadialGradient centerGlowPoint;
    private RadialGradient innerGlow;

    // text
    private TextLayout pointLabel;
    private TextLayout totalPointsLabel;
    private TextLayout scanCodeLabel;
    private TextLayout lookingForLabel;
    private TextLayout horizonLabel;

    // константы
    private float glowExtra = 1.0f;
    private final float ringPadding = 20.0f;
    /**
     * Metres; a point at most this far away becomes closestPoint and is not drawn as a dot.
     */
    private final float nearRadius = 5.0f;
    /**
     * Pixels per Mercator metre, set in onMeasure; width 1080 with glowExtra 1 and 220 m gives
     * 1082/440 ≈ 2.46, so a point 220 m away lands about half the width from the centre.
     */
    private float scaleFactor = 1.0f;
    /**
     * Weight of the new sample, used both by lowPass and smoothAngle.
     */
    private final float smoothing = 0.3f;
    private final float pointRadius = QuizUtils.dpToPx(28);
    private final float dotScale = 0.3f;
    /**
     * Base of the exponential push-away that drawPoints applies so near dots clear the avatar.
     */
    private final float gradientStop = 0.4f;
    private float maxVisibleDistance = 220f;
    /**
     * Radius in pixels beyond which dots are pinned to the edge; set in onMeasure.
     */
    private double maxDistancePx = 1;
    private final float bigTextSize = QuizUtils.dpToPx(36);
    private final float mediumTextSize = QuizUtils.dpToPx(18);
    private final float smallTextSize = QuizUtils.dpToPx(11);
    private final float labelTextSize = QuizUtils.dpToPx(14);
    private final float hintTextSize = QuizUtils.dpToPx(12);
    private final int strokeWidth = QuizUtils.dpToPx(1);
    private final float ringStroke = 3.0f;
    private final float iconSize = QuizUtils.dpToPx(56);    // диаметр аватара
    private final float margin = QuizUtils.dpToPx(16);
    private final float gap = 3.0f;
    /**
     * WGS 84 equatorial radius in metres, the sphere radius for the Mercator projection.
     */
    private final double earthRadius = 6378137.0;
    private final float arcSpan = 2.0f;
    private float centerYOffset = 1.0f;
    private final float midGlowDivisor = 2.5f;
    private final float outerDivisor = 3.5f;
    private final float scanSize = QuizUtils.dpToPx(84);   // диаметр qr-bitmap
    private final float maxTilt = 60f;
    private final float maxMagnetic = 90f;

    /**
     * Reused output buffer for Location.distanceBetween; only index 0, the distance, is read.
     */
    float[] distanceResult = new float[1];
    /**
     * Makes updateOrientation act on every second successful rotation matrix: 0 passes the check
     * and becomes 1 (skipped), then 1 fails it and is reset to 0 (processed).
     */
    int sensorCounter = 0;
    float debugAzimuth = 0;

    /**
     * Euclidean length of (x, y); for example (3, 4) gives 5.
     */
    private double magnitude(double x, double y) {
        return Math.abs(Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));
    }

    public NearbyPointsView(Context context) {
        super(context);
        init();
    }

    public NearbyPointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NearbyPointsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * A null list leaves current points untouched; otherwise the list is replaced by the unused
     * points, onNoPoints fires if none remain, and updateState then decides noLocations from
     * lookingForPoints, location and the new size.
     */
    public void setLocations(List<LocationPoint> locations) {
        if (locations == null)
            return;

        this.locations.clear();
        for (LocationPoint point : locations)
            if (!point.isUsed())
                this.locations.add(point);

        if (this.locations.size() == 0 && listener != null)
            listener.onNoPoints();

        noLocations = false;

        updateState();
    }

    /**
     * Replaces the model and starts an avatar download for it.
     */
    public void setUserModel(UserModel model) {
        userModel = model;

        updateAvatar();
    }

    /**
     * Affects scaling only at the next onMeasure, where scaleFactor is derived from it.
     */
    public void setMaxVisibleDistance(float maxVisibleDistance) {
        this.maxVisibleDistance = maxVisibleDistance;
    }

    /**
     * Called from setLocations, setLookingForPoints, reset and the timer thread, so noLocations is
     * written from both the timer thread and the UI thread.
     */
    private void updateState() {
        noLocations = lookingForPoints || currentLocation == null || locations.size() == 0;
    }

    /**
     * Also retimes the pulse, since updateAnimDuration reads the noLocations just recomputed.
     */
    public void setLookingForPoints(boolean looking) {
        lookingForPoints = looking;
        updateState();
        updateAnimDuration();
    }

    /**
     * Stops sensors, location updates and animation.
     */
    public void stop() {
        // The stopped flag pairs stop with start, so a second stop or an extra start is ignored.
        if (stopped)
            return;

        stopped = true;

        // Unregisters this listener from both sensors in one call.
        sensorManager.unregisterListener(this);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The animator is only cancelled; the next start builds a new one.
        if (animator != null)
            animator.cancel();

        locationController.setHighAccuracy(false);
    }

    /**
     * With the list emptied and the location cleared, updateState leaves noLocations true until
     * the timer supplies a location and setLocations adds points.
     */
    public void reset() {
        locations.clear();
        currentLocation = null;
        noLocations = false;
        closestPoint = null;
        pointNearby = false;
        updateState();
    }

    public void start() {
        if (!stopped)
            return;

        stopped = false;

        // Both sensors feed onSensorChanged at game rate; a heading needs a reading from each.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);

        if (timer == null)
            timer = new Timer();

        // Runs on the timer's own thread, first immediately and then every 700 ms; the fields it
        // writes are read by onDraw on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                currentLocation = locationController.getLastLocation();
                if (currentLocation != null) {
                    // GeomagneticField takes degrees, altitude in metres and time in epoch
                    // milliseconds; its declination is degrees east of true north.
                    GeomagneticField mField = new GeomagneticField((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude(),
                            (float) currentLocation.getAltitude(), new Date().getTime());

                    declination = mField.getDeclination();
                }
                updateState();
            }
        }, 0, 700);

        // Creates a fresh repeating animator on every start.
        startAnimation();

        // Switched back off in stop.
        locationController.setHighAccuracy(true);
    }

    private void startAnimation() {
        // Runs 0 to 1 forever with linear timing; the duration is set after start by
        // updateAnimDuration according to the nearby state.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animFraction = (float) animation.getAnimatedValue();
            }
        });
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        updateAnimDuration();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is forced square using the width; the height spec is ignored.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Reads glowExtra before the next line updates it, so the first measure uses 1 and later
        // measures use the previous width/24.
        scaleFactor = (width + glowExtra * 2) / (maxVisibleDistance * 2);
        // Integer division: width 1080 gives 45 pixels.
        glowExtra = width / 24;
        // Shifts the radar centre downward; every circle, dot and rect below is drawn around
        // height/2 + centerYOffset.
        centerYOffset = glowExtra + pointRadius * 0.3f;

        // Equal to height/2 + glowExtra, e.g. 540 + 45 = 585 for a 1080 view.
        maxDistancePx = magnitude(0, height / 2 + glowExtra);
        // Both rects are centred on the shifted centre: the avatar iconSize across and the scan
        // icon scanSize across.
        avatarRect.set((int) (width / 2 - iconSize / 2),
                (int) (height / 2 + centerYOffset - iconSize / 2),
                (int) (width / 2 + iconSize / 2),
                (int) (height / 2 + centerYOffset + iconSize / 2));
        scanRect.set((int) (width / 2 - scanSize / 2),
                (int) (height / 2 + centerYOffset - scanSize / 2),
                (int) (width / 2 + scanSize / 2),
                (int) (height / 2 + centerYOffset + scanSize / 2));
    }

    private void updateAvatar() {
        // Without a usable photo URL the current avatar is kept, or the white placeholder circle
        // if there is none.
        if (userModel == null
                || userModel.getPhotoBig() == null
                || userModel.getPhotoBig().length() == 0)
            return;

        // The old bitmap is recycled before the request, so the placeholder shows until onSuccess
        // stores the new one.
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }

        // Passes iconSize as both size arguments; a failure leaves avatarBitmap null, so
        // drawAvatar keeps drawing the white circle.
        CleverImage.fetchBitmap(userModel.getPhotoBig(), new CleverImage.BitmapCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                avatarBitmap = bitmap;
            }

            @Override
            public void onFailure() {
            }
        }, true, (int) iconSize, (int) iconSize);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Gradients need the measured size, so they are built lazily on the first frame after
        // measuring.
        ensureGradients();

        // Content is drawn only after start and while the raw field strength is above 0 and below
        // maxMagnetic; layers go from back to front: glows, arc, pulse, dots, centre icon, text.
        if (!stopped && magneticStrength < maxMagnetic && magneticStrength != 0) {
            drawGlows(canvas);

            drawProgressArc(canvas);
            drawPulse(canvas);
            drawPoints(canvas);

            drawAvatar(canvas);
            drawScanIcon(canvas);

            drawLabels(canvas);
        }

        // Requests the next frame on every draw, even when nothing was drawn, which keeps the
        // animation and sensor-driven rotation moving.
        postInvalidateOnAnimation();
    }

    private void ensureGradients() {
        // ringPaint doubles as the built-once flag; glowExtra must already come from onMeasure
        // since every radius uses it.
        if (ringPaint == null && getMeasuredWidth() != 0) {
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setColor(0xff000000);
            ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            ringShader = new RadialGradient(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredWidth() / 2.0f + glowExtra,
                    new int[]{0x00ffd24c, 0x50ffd24c},
                    null,
                    Shader.TileMode.CLAMP);

            outerGlow = new RadialGradient(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredWidth() / 2.0f + glowExtra,
                    new int[]{0, 0, 0x07000000},
                    new float[]{0, 0.75f, 1},
                    Shader.TileMode.CLAMP);
            // Radii shrink from outer glow (width/2) to mid (width/2.5) to the centre glows
            // (width/3.5), each extended by glowExtra.
            midGlow = new RadialGradient(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredWidth() / midGlowDivisor + glowExtra,
                    new int[]{0, 0, 0x06000000},
                    new float[]{0, 0.7f, 1},
                    Shader.TileMode.CLAMP);
            centerGlowEmpty = new RadialGradient(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredWidth() / outerDivisor + glowExtra,
                    new int[]{0x00ffd24c, 0x00ffd24c, 0x50ffd24c},
                    new float[]{0, 0.4f, 1},
                    Shader.TileMode.CLAMP);
            centerGlowPoint = new RadialGradient(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredWidth() / outerDivisor + glowExtra,
                    new int[]{0x00ff8a4d, 0x00ff8a4d, 0x50ff8a4d},
                    new float[]{0, 0.4f, 1},
                    Shader.TileMode.CLAMP);
            innerGlow = new RadialGradient(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredWidth() / outerDivisor + glowExtra,
                    new int[]{0, 0, 0x05000000},
                    new float[]{0, 0.6f, 1},
                    Shader.TileMode.CLAMP);
            horizonShader = new LinearGradient(0, getMeasuredHeight() / 3.0f + centerYOffset, 0, getMeasuredHeight(),
                    new int[]{0x00ffffff, 0xffffffff, 0xffffffff},
                    null,
                    Shader.TileMode.CLAMP);
        }
    }

    private void drawLabels(Canvas canvas) {
        // The bottom strip from bottomSafeArea to the view bottom is topSafeArea tall, so startY =
        // bottom + (top - total)/2 centres a block in it: height 1000, top 400, block 100 gives
        // startY 750 inside 600..1000.
        float topSafeArea = getMeasuredHeight() / 2 - centerYOffset - iconSize + glowExtra;
        float bottomSafeArea = getMeasuredHeight() - topSafeArea;

        if (tilted) {
            float lineHeight = horizonPaint.getFontMetrics().descent - horizonPaint.getFontMetrics().ascent;
            // Each line takes lineHeight plus a third of it, matching the spacing used in
            // drawTextBlock.
            float totalHeight = horizonLabel.getLines().size() * lineHeight + horizonLabel.getLines().size() * lineHeight / 3;
            // The horizon hint is pinned near the bottom edge instead of centred in the strip.
            float startY = getMeasuredHeight() - totalHeight - margin / 3;

            drawTextBlock(canvas, horizonLabel, startY, horizonPaint);
        }

        // Looking for points
        if (noLocations) {
            float lineHeight = labelPaint.getFontMetrics().descent - labelPaint.getFontMetrics().ascent;
            float totalHeight = lookingForLabel.getLines().size() * lineHeight + lookingForLabel.getLines().size() * lineHeight / 3;
            float startY = bottomSafeArea + (topSafeArea - totalHeight) / 2;

            drawTextBlock(canvas, lookingForLabel, startY, labelPaint);
            // With no locations, only the looking-for text, plus any horizon hint, is drawn.
            return;
        }

        if (pointNearby) {
            // Point nearby
            bigTextPaint.setTextSize(mediumTextSize);
            float lineHeightBig = bigTextPaint.getFontMetrics().descent - bigTextPaint.getFontMetrics().ascent;
            float textHeightBig = pointLabel.getLines().size() * lineHeightBig + pointLabel.getLines().size() * lineHeightBig / 3;

            float lineHeight = labelPaint.getFontMetrics().descent - labelPaint.getFontMetrics().ascent;
            float textHeight = scanCodeLabel.getLines().size() * lineHeight + scanCodeLabel.getLines().size() * lineHeight / 3;

            float linesSummaryHeight = textHeightBig + margin / 2 /*between second & first*/ + 0;
            linesSummaryHeight += textHeight;
            float startYRed = bottomSafeArea + (topSafeArea - linesSummaryHeight) / 2;
            drawTextBlock(canvas, pointLabel, startYRed, bigTextPaint);

            // The grey hint starts below the whole title block plus half a margin.
            float startYGrey = startYRed + textHeightBig + margin / 2;
            drawTextBlock(canvas, scanCodeLabel, startYGrey, labelPaint);
        }
        else {
            float lineHeight = labelPaint.getFontMetrics().descent - labelPaint.getFontMetrics().ascent;
            float textHeight = totalPointsLabel.getLines().size() * lineHeight + totalPointsLabel.getLines().size() * lineHeight / 3;

            bigTextPaint.setTextSize(bigTextSize);
            float bigNumbersHeight = bigTextPaint.getFontMetrics().descent - bigTextPaint.getFontMetrics().ascent;

            float linesSummaryHeight = textHeight + margin / 2 /*between second & first*/ + 0;
            linesSummaryHeight += bigNumbersHeight;
            float startYRed = bottomSafeArea + (topSafeArea - linesSummaryHeight) / 2;

            drawTextBlock(canvas, totalPointsLabel, startYRed, labelPaint);

            // The count is centred horizontally with its baseline a full margin below the
            // total-points text.
            float numbersLineWidth = bigTextPaint.measureText(String.valueOf(locations.size()));
            canvas.drawText(String.valueOf(locations.size()),
                    (getMeasuredWidth() - numbersLineWidth) / 2,
                    startYRed + textHeight + margin,
                    bigTextPaint);
        }
    }

    /**
     * Lays out for the current width (cached inside TextLayout), then draws each line centred by
     * its measured width, with each word at its stored x offset and baseline at startY + line ×
     * lineHeight + lineHeight/3.
     */
    private void drawTextBlock(Canvas canvas, TextLayout text, float startY, Paint paint) {
        text.layout(getMeasuredWidth(), paint);

        for (int line = 0; line < text.getLines().size(); line++) {
            String[] words = text.getLines().get(line);
            int[] offsets = text.getOffsets().get(line);

            float lineHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
            float baseline = startY + line * lineHeight + lineHeight / 3;
            int startX = (getMeasuredWidth() - text.getWidths().get(line)) / 2;

            for (int i = 0; i < words.length; i++) {
                canvas.drawText(words[i], startX + offsets[i], baseline, paint);
            }
        }
    }

    private void drawProgressArc(Canvas canvas) {
        // The arc shows only while scanning with points present and none nearby.
        if (noLocations || pointNearby || locations == null || locations.size() == 0)
            return;

        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setShader(ringShader);

        // The oval reaches glowExtra past every edge and is shifted down by centerYOffset like the
        // rest of the radar.
        ringArc.set(0 - glowExtra,
                0 - glowExtra + centerYOffset,
                getMeasuredWidth() + glowExtra,
                getMeasuredHeight() + glowExtra + centerYOffset);
        // Canvas angles run clockwise from 3 o'clock, so -105..-75 is a 30° pie slice centred
        // straight up; it does not rotate with the heading.
        canvas.drawArc(ringArc, -105.0f, 30.0f, true, ringPaint);
    }

    private void drawGlows(Canvas canvas) {
        // Until ensureGradients has run, no glow is drawn.
        if (ringPaint == null)
            return;

        // свечение на краях
        ringPaint.setStrokeWidth(0);
        ringPaint.setShader(outerGlow);

        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2 + centerYOffset,
                getMeasuredWidth() / 2 + glowExtra, ringPaint);

        ringPaint.setShader(midGlow);
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2 + centerYOffset,
                getMeasuredWidth() / midGlowDivisor + glowExtra, ringPaint);

        // Orange centre glow within nearRadius of a point, yellow while only inside the near ring,
        // neutral otherwise.
        if (pointNearby && !noLocations) {
            if (closestPoint == null)
                ringPaint.setShader(centerGlowEmpty);
            else
                ringPaint.setShader(centerGlowPoint);
        }
        else {
            ringPaint.setShader(innerGlow);
        }

        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2 + centerYOffset,
                getMeasuredWidth() / outerDivisor + glowExtra, ringPaint);
    }

    private void drawScanIcon(Canvas canvas) {
        // The scan icon replaces the avatar exactly when drawAvatar returns early.
        if (!pointNearby || noLocations)
            return;

        if (scanBitmap != null && !scanBitmap.isRecycled())
            canvas.drawBitmap(scanBitmap, null, scanRect, bitmapPaint);
    }

    private void drawAvatar(Canvas canvas) {
        if (pointNearby && !noLocations)
            return;

        // Until the avatar download succeeds, a white disc of the avatar size stands in.
        if (avatarBitmap == null || avatarRect == null) {
            dotPaint.setColor(0xffffffff);
            canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2 + centerYOffset,
                    iconSize / 2, dotPaint);
        }
        else if (!avatarBitmap.isRecycled())
            canvas.drawBitmap(avatarBitmap, null, avatarRect, bitmapPaint);
    }

    // переиспользуемые массивы для координат Меркатора
    double[] mercatorPoint = new double[2];
    double[] mercatorUser = new double[2];

    /**
     * Spherical Mercator: x = R·lon and y = R·ln((1 + sin φ)/cos φ), which equals R·ln tan(π/4 +
     * φ/2); latitude 0 gives y = 0, and the poles make y infinite.
     */
    private void toMercator(double lat, double lon, double[] result) {
        double latRad = Math.toRadians(lat);
        result[0] = earthRadius * Math.toRadians(lon);
        result[1] = earthRadius * Math.log((1 + Math.sin(latRad)) / Math.cos(latRad));
    }

    private void drawPoints(Canvas canvas) {
        if (noLocations || locations == null || currentLocation == null)
            return;

        // метки точек
        dotPaint.setColor(0xffffc44c);

        float width = getMeasuredWidth();

        float textHeight = distanceTextPaint.getFontMetrics().descent - distanceTextPaint.getFontMetrics().ascent;
        LocationPoint lastPointNearby = null;
        boolean wasPointNearby = false;

        for (LocationPoint point : locations) {
            // Ellipsoidal distance in metres, used for the near tests and the text label, while
            // placement uses the Mercator offsets.
            Location.distanceBetween(point.getLat(), point.getLon(),
                    currentLocation.getLatitude(), currentLocation.getLongitude(),
                    distanceResult);

            final float distance = distanceResult[0];

            toMercator(point.getLat(), point.getLon(), mercatorPoint);
            toMercator(currentLocation.getLatitude(), currentLocation.getLongitude(), mercatorUser);

            // User minus point in Mercator metres, which are stretched by 1/cos(latitude) (about
            // 2× at 60°), so on screen a dot sits farther out than its true distance.
            double dx = mercatorUser[0] - mercatorPoint[0];
            double dy = mercatorUser[1] - mercatorPoint[1];
            magnitude((float) dx, (float) dy);

            // Near ring radius is GPS accuracy clamped to 20..40 m: accuracy 10 gives 20, 30 gives
            // 30, 100 gives 40; inside it the point sets pointNearby, and within 5 m it is also
            // skipped as a dot.
            if (distance <= Math.max(ringPadding, Math.min(currentLocation.getAccuracy(), 40))) {
                if (distance <= nearRadius) {
                    lastPointNearby = point;
                    wasPointNearby = true;
                    continue;
                }
                else
                    wasPointNearby = true;
            }

            // Converts Mercator metres to pixels.
            dx *= scaleFactor;
            dy *= scaleFactor;

            double distanceFromCenter = magnitude((float) dx, (float) dy);
            boolean visible = true;

            // Far points are pinned to the maxDistancePx circle and lose their distance label; the
            // local scaleFactor here shadows the field.
            if (distanceFromCenter > maxDistancePx) {
                double scaleFactor = maxDistancePx / distanceFromCenter;
                dy *= scaleFactor;
                distanceFromCenter = maxDistancePx;
                dx *= scaleFactor;
                visible = false;
            }
            else {
                // invert = 1 − 0.4^(1 − d/max): 0.6 at the centre, 0 at the edge, so near dots are
                // pushed out by up to 0.6 × (28 dp + 28 dp) ≈ 33.6 dp on each axis, away from the
                // avatar.
                double invert = 1 - Math.pow(gradientStop, -distanceFromCenter / maxDistancePx) * gradientStop;
                float offset = (float) invert * (iconSize / 2 + pointRadius);
                dx += dx > 0 ? offset : -offset;
                dy += dy > 0 ? offset : -offset;
            }

            // Adding π turns user-minus-point into point-minus-user, then the heading rotates it
            // so the direction faced points up.
            double angle = Math.toRadians(azimuth) + Math.PI;

            double newX = (dx * Math.cos(angle) - dy * Math.sin(angle));
            double newY = (dx * Math.sin(angle) + dy * Math.cos(angle));

            float x = (float) newX + width / 2;
            // Screen y grows downward, so the rotated y is flipped; width serves as height because
            // the view is square.
            float y = width - ((float) newY + width / 2) + centerYOffset;
            // Simplifies to 0.3^(d/max) × pointRadius/2: 14 dp at the centre down to 4.2 dp at the
            // edge.
            float radius = (float) (Math.pow(dotScale, -(1 - distanceFromCenter / maxDistancePx)) * dotScale)
                    * pointRadius / 2;
            canvas.drawCircle(x, y, radius, dotPaint);

            if (visible) {
                // Whole metres, truncated, with the suffix.
                String meters = String.valueOf((int) distance) + "м";
                canvas.drawText(meters, x + radius + this.margin / 4, y + textHeight / 3, distanceTextPaint);
            }
        }

        // The last match in list order, not necessarily the nearest.
        closestPoint = lastPointNearby;

        /*
        Если когда-то был поинт рядом, а потом пропал
        Или его не было, а теперь появился.
         */
        boolean nearChanged = pointNearby != wasPointNearby;
        pointNearby = wasPointNearby;

        // The pulse speed is retimed only when the nearby state flips, not on every frame.
        if (nearChanged)
            updateAnimDuration();
    }

    private void updateAnimDuration() {
        if (animator == null)
            return;

        // Pulse periods: 3000 ms while scanning, 1000 ms inside the near ring, 550 ms with a point
        // within nearRadius.
        if (pointNearby && !noLocations) {
            if (closestPoint == null)
                animator.setDuration(1000);
            else
                animator.setDuration(550);
        }
        else
            animator.setDuration(3000);
    }

    // пульс
    private void drawPulse(Canvas canvas) {
        float radius;

        // Nearby pulses stay within the centre glow radius; the scanning pulse spreads to the
        // edge.
        if (pointNearby && !noLocations) {
            if (closestPoint == null)
                pulsePaint.setColor(0xffffd24c);
            else
                pulsePaint.setColor(0xffff8a4d);
            radius = (getMeasuredWidth() + glowExtra) / outerDivisor * animFraction;
        } else {
            pulsePaint.setColor(0xffffd24c);
            radius = (getMeasuredWidth() + glowExtra) / 2 * animFraction;
        }
        final float alpha = (1 - animFraction);
        // Alpha fades from 0.3 × 255 ≈ 76 to 0 as the ring grows; at fraction 0.5 it is 38.
        pulsePaint.setAlpha((int) (255 * 0.3f * alpha));

        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2 + centerYOffset, radius, pulsePaint);
    }

    /**
     * Maps any angle into [-180, 180): 190 becomes -170, 180 becomes -180, -180 stays.
     */
    private float normalizeAngle(float a) {
        while (a >= 180f)
            a -= 360f;
        while (a < -180f)
            a += 360f;
        return a;
    }

    /**
     * Moves 30% along the shortest way round: target 170 from -170 gives diff -20, so the result
     * is -176, crossing the wrap rather than sweeping through 0.
     */
    private float smoothAngle(float target, float current) {
        float diff = normalizeAngle(target - current);
        return normalizeAngle(current + diff * smoothing);
    }

    public void updateOrientation() {
        // Needs a reading from both sensors since the last attempt; the nulling at the end
        // enforces that.
        if (gravity == null || geomagnetic == null)
            return;

        // Returns false when the two vectors give no usable rotation matrix; then orientation is
        // left unchanged.
        boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);

        if (success) {
            boolean skipRound = false;
            if (sensorCounter++ <= 0)
                skipRound = true;

            if (!skipRound) {
                sensorCounter = 0;

                SensorManager.getOrientation(rotationMatrix, orientation);

                // getOrientation yields azimuth, pitch and roll in radians at indices 0, 1, 2;
                // here the local roll holds index 1 and the local azimuth holds negated index 2.
                float az = (float) Math.toDegrees(orientation[0]);
                float roll = (float) Math.toDegrees(orientation[1]);
                float azimuth = -(float) Math.toDegrees(orientation[2]);

                // Magnetic heading plus declination gives a true-north heading.
                float newAzimuth = az + declination;

                float smoothedAzimuth = smoothAngle(newAzimuth, this.azimuth);
                // A dead band: the heading changes only when the smoothed step exceeds 2°, and
                // then follows the 10-sample sin/cos average instead of the step itself.
                if (Math.abs(normalizeAngle(smoothedAzimuth - this.azimuth)) > 2) {
                    double azimuthRad = Math.toRadians(smoothedAzimuth);
                    float avgSin = azimuthSinFilter.addAndAverage((float) Math.sin(azimuthRad));
                    float avgCos = azimuthCosFilter.addAndAverage((float) Math.cos(azimuthRad));
                    this.azimuth = (float) Math.toDegrees(Math.atan2(avgSin, avgCos));
                }
                // The pitch field tracks index 1 and the roll field tracks negated index 2, both
                // smoothed.
                this.pitch = smoothAngle(roll, this.pitch);
                this.roll = smoothAngle(azimuth, this.roll);

                DebugLog.error("azimuth", String.format("%f %f", smoothedAzimuth, debugAzimuth));

                tilted = this.pitch < -maxTilt || this.pitch > maxTilt || this.roll < -maxTilt || this.roll > maxTilt;
            }
        }
        // Forces fresh readings from both sensors before the next computation.
        gravity = null;
        geomagnetic = null;
    }

    /**
     * Exponential smoothing in place: output 0 with input 10 becomes 3. A null output returns the
     * input array itself, which then becomes the stored state.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null)
            return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + smoothing * (input[i] - output[i]);
        }
        return output;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rawValues;
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // Copied because SensorEvent value arrays may be reused by the framework between
            // events.
            rawValues = event.values.clone();
            gravity = lowPass(rawValues, gravity);
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            rawValues = event.values.clone();
            geomagnetic = lowPass(rawValues, geomagnetic);
            // Uses the raw, unfiltered values: (30, 40, 0) gives 50 µT.
            magneticStrength = Math.sqrt((double) (event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]));
            DebugLog.error("magnetic field", "Magnetic field " + magneticStrength + " accuracy " + accuracy);
            updateNear();
            notifyMagneticLost();
            break;
        }
        // Every event of either sensor attempts an orientation update.
        updateOrientation();
    }

    private void notifyMagneticLost() {
        if ((magneticStrength == 0 || accuracy < 0) && listener != null)
            listener.onMagneticUnavailable();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void updateNear() {
        // With no listener, wasNear stays unchanged, so a later listener gets a callback only when
        // the state next differs from wasNear.
        if (listener == null)
            return;

        boolean isNear = accuracy < 2 || magneticStrength > maxMagnetic;

        if (isNear != wasNear) {
            // Flips to match isNear, so each change is reported once.
            wasNear = !wasNear;
            listener.onNearChanged(wasNear);
        }
    }

    private void init() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        locations = new ArrayList<LocationPoint>();

        // The controller is only asked for the last location and switched between accuracy modes.
        locationController = LocationController.getCurrent();

        // Each label is split into words once here and wrapped later in drawTextBlock.
        pointLabel = new TextLayout(getContext().getString(R.string.point_nearby));
        totalPointsLabel = new TextLayout(getContext().getString(R.string.total_points_nearby));
        scanCodeLabel = new TextLayout(getContext().getString(R.string.scan_code_nearby));
        lookingForLabel = new TextLayout(getContext().getString(R.string.looking_for_points));
        horizonLabel = new TextLayout(getContext().getString(R.string.hold_device_horizont).toUpperCase());

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        distanceTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        distanceTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_primary));
        distanceTextPaint.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        distanceTextPaint.setTextSize(smallTextSize);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(0xff999999);
        labelPaint.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
        labelPaint.setTextSize(labelTextSize);

        bigTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bigTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_primary));
        bigTextPaint.setTypeface(Live.getTypeface(Live.FontType.TYPE_EXTRABOLD));

        horizonPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        horizonPaint.setColor(ContextCompat.getColor(getContext(), R.color.button_progress_incorrect_end));
        horizonPaint.setTypeface(Live.getTypeface(Live.FontType.TYPE_EXTRABOLD));
        horizonPaint.setTextSize(labelTextSize);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        bitmapPaint.setAntiAlias(true);

        ringArc = new RectF();
        spareRect = new RectF();

        avatarRect = new Rect();
        scanRect = new Rect();

        // Decoded once and never recycled here; drawScanIcon still checks isRecycled.
        scanBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_scan_84dp, new BitmapFactory.Options());

        interpolator = new LinearInterpolator();
    }

    private int touchSlop = QuizUtils.dpToPx(16);
    private float downX;
    private float downY;
    boolean touchActive = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            // A gesture is accepted only while in the nearby state and only if the press lands
            // inside avatarRect; returning false on down means the rest of the gesture is not
            // delivered here.
            touchActive = pointNearby && !noLocations && (downX > avatarRect.left && downX < avatarRect.right && downY > avatarRect.top && downY < avatarRect.bottom);
            return touchActive;
        case MotionEvent.ACTION_UP:
            float upX = event.getX();
            float upY = event.getY();

            // isTap also requires touchActive, so only an accepted press counts as a tap.
            if (isTap(downX, upX, downY, upY)) {
                touchActive = false;
                if (listener != null)
                    listener.onTap();
                return true;
            }
            break;
        }

        return false;
    }

    /**
     * A tap means the finger moved at most touchSlop along each axis between down and up.
     */
    private boolean isTap(float downX, float upX, float downY, float upY) {
        float diffX = Math.abs(downX -upX);
        float diffY = Math.abs(downY - upY);
        boolean tap = diffX <= touchSlop
                && diffY <= touchSlop
                && touchActive;
        return tap;
    }

    private NearbyPointsListener listener;

    public void setListener(NearbyPointsListener listener) {
        this.listener = listener;
    }

    /**
     * Greedy word wrapper: splits text into lines no wider than two thirds of the view, keeping
     * per-line words, word x offsets and line widths for centred drawing; results are cached per
     * width.
     */
    private class TextLayout {

        private String [] words;
        private ArrayList<String[]> lines = new ArrayList<>();
        private ArrayList<int[]> offsets = new ArrayList<>();
        private ArrayList<Integer> widths = new ArrayList<>();
        private int lastWidth = 0;

        public ArrayList<String []> getLines() {
            return lines;
        }

        public ArrayList<int[]> getOffsets() {
            return offsets;
        }

        public ArrayList<Integer> getWidths() {
            return widths;
        }

        public TextLayout(String text) {
            words = text.split(" ");
        }

        private void layout(int width, Paint paint) {
            // Layout is redone only when the width changes; the same object is reused every frame.
            if (width == lastWidth)
                return;

            lastWidth = width;
            lines.clear();
            offsets.clear();
            widths.clear();
            // Two thirds of the width: 1080 gives 720.
            int maxWidth = width - width / 3;

            if (width == 0)
                return;

            ArrayList<String> tempWords = new ArrayList<String>();
            ArrayList<Integer> tempOffsets = new ArrayList<Integer>();
            int currentWidth = 0;

            // Runs one step past the last word; the -1 sentinel forces the final line to be
            // flushed.
            for (int i = 0; i <= words.length; i++) {
                // Measures each word with a trailing space, so offsets and line widths include
                // those spaces.
                float textWidth = i != words.length ? paint.measureText(words[i] + " ") : -1;

                // A word that would overflow flushes the current line first and then starts the
                // next line.
                if (currentWidth + textWidth > maxWidth || textWidth == -1) {
                    widths.add(currentWidth);

                    String[] linestr = new String[tempWords.size()];
                    int[] offsetsStr = new int[tempWords.size()];
                    for (int j = 0; j < tempWords.size(); j++) {
                        linestr[j] = tempWords.get(j);
                        offsetsStr[j] = tempOffsets.get(j);
                    }

                    lines.add(linestr);
                    offsets.add(offsetsStr);

                    tempWords.clear();
                    tempOffsets.clear();
                    currentWidth = 0;
                }

                if (i == words.length)
                    break;

                tempOffsets.add(currentWidth);
                // Compound assignment narrows the float sum back to int, dropping the fraction on
                // each word.
                currentWidth += textWidth;
                tempWords.add(words[i]);
            }
        }

    }
}
