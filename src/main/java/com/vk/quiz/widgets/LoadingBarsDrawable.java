/*
 * A drawable of three bars that animate toward random heights while running and fall to zero when
 * stopped. Each draw picks new targets once 150 ms have passed, then interpolates every bar from
 * its previous height toward its target. It keeps invalidating itself while animating or while
 * bars are still above zero, so start() is enough to drive the animation and stop() lets the bars
 * settle before redrawing ends.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

public class LoadingBarsDrawable extends Drawable {

  private Paint paint;
  private float[] fromHeights = new float[] { 0f, 0f, 0f };
  private float[] toHeights = new float[] { 0f, 0f, 0f };

  private Interpolator[] interpolators = new Interpolator[] { null, null, null };

  private DecelerateInterpolator decelerator = new DecelerateInterpolator();
  private AccelerateInterpolator accelerator = new AccelerateInterpolator();
  private long lastUpdate = 0L;
  private Random random = new Random();
  private boolean animating;
  private Context context;
  private int minBarHeight;

  public LoadingBarsDrawable(Context context) {
    this.context = context;
    paint = new Paint();
    paint.setColor(0xFF5181B8);
    minBarHeight = (int) context.getResources().getDisplayMetrics().density;
  }

  @Override
  public void draw(Canvas canvas) {
    int height = getBounds().height();
    canvas.translate(getBounds().left, getBounds().top);

    if (System.currentTimeMillis() - lastUpdate > 150) {
      lastUpdate = System.currentTimeMillis();

      for (int i = 0; i < 3; i++) {
        fromHeights[i] = toHeights[i];
        if (animating) {
          // The cube root of 0 to 999999 gives 0 to just under 100, and dividing by 100 turns that
          // into a fraction of the bounds height. Cube root favours tall bars: 125000 gives 0.5,
          // so only 12.5% of targets fall below half height.
          toHeights[i] = (float) (Math.cbrt(random.nextInt(1000000)) / 100);
        } else {
          toHeights[i] = 0f;
        }
        // Rising bars accelerate and falling bars decelerate.
        interpolators[i] = toHeights[i] > fromHeights[i] ? accelerator : decelerator;
      }
    }

    // k is the fraction of the current 150 ms window that has elapsed and feeds the interpolators.
    float k = (float) (System.currentTimeMillis() - lastUpdate) / 150.0f;

    // Three quarter-width bars plus two eighth-width gaps fill the width exactly: for a width of
    // 80 the bars span 0–20, 30–50 and 60–80.
    float w = getBounds().width() / 4.0f;
    float o = getBounds().width() / 8.0f;

    float actualHeight = 0;
    for (int i = 0; i < 3; i++) {
      actualHeight += fromHeights[i];
      // Bars never drop below about 1 dp, since minBarHeight is one density unit in pixels.
      int dest = Math.max(minBarHeight,
          Math.round(
              (fromHeights[i] + (toHeights[i] - fromHeights[i]) * interpolators[i].getInterpolation(
                  k)) * height));
      canvas.drawRect(i * (w + o), height - dest, i * (w + o) + w, height, paint);
    }

    canvas.translate(-getBounds().left, -getBounds().top);

    // After stop(), two 150 ms windows bring both the start and target heights to zero, and then
    // the self-invalidation ends.
    if (actualHeight != 0 || animating) {
      invalidateSelf();
    }
  }

  public LoadingBarsDrawable withColor(int color) {
    paint.setColor(color);
    return this;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return 0;
  }

  public void start() {
    animating = true;
    invalidateSelf();
  }

  public void stop() {
    animating = false;
  }

  @Override
  public boolean isStateful() {
    return false;
  }
}
