/*
 * Round badge for a streak of days. It fills a translucent white oval inset from the padding,
 * draws a prize icon inside it, and strokes a yellow round-capped arc clockwise from −85°. The
 * arc's sweep grows by a seventh of a circle for each day set through setCurrentDay. The view
 * renders on a software layer. The oval and icon rectangles are computed on the first draw and
 * reused after that.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

public class StrikeProgressView extends View {

    /**
     * Highest day accepted so far; lower values are ignored.
     */
    private int day = 0;

    private Paint fillPaint;
    private PorterDuffXfermode clearMode;
    private int strokeWidth;
    private Paint bitmapPaint;
    private Paint strokePaint;
    private Bitmap prizeBitmap;
    private RectF bitmapRect;
    private RectF outerRect;

    private int sweepAngle = 0;
    /**
     * Twice the stroke width (6 dp) between the padding and the filled shape.
     */
    private int inset = 0;
    private RectF arcRect;


    public StrikeProgressView(Context context) {
        super (context);
        init();
    }

    public StrikeProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StrikeProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        strokeWidth = QuizUtils.dpToPx(3);
        inset = strokeWidth * 2;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x64FFFFFF);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        bitmapPaint.setAntiAlias(true);
        // Decoded once; onDraw skips the icon if decoding gave null or the bitmap was recycled.
        prizeBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_prize_white_16dp, new BitmapFactory.Options());

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFFFE14D);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        arcRect = new RectF();
    }


    private int getRealWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getRealHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = getRealWidth() / 2 + getPaddingLeft();
        int centerY = getRealHeight() / 2 + getPaddingTop();

        // Built from the size and padding on the first draw and kept, so later resizes do not move
        // it.
        if(outerRect == null) {
            outerRect = new RectF(
                    getPaddingLeft() + inset,
                    getPaddingTop() + inset,
                    getWidth() - getPaddingRight() - inset,
                    getHeight() - getPaddingBottom() - inset);
        }

        // Corner radii as large as the content size round the rectangle fully, so it draws as an
        // oval, or a circle when the view is square.
        canvas.drawRoundRect(outerRect, getRealWidth(), getRealHeight(), fillPaint);

        // This local shadows the field and doubles it, so the icon sits 12 dp inside the padding.
        int inset = this.inset * 2;
        if(bitmapRect == null) {
            bitmapRect = new RectF(
                    getPaddingLeft() + inset,
                    getPaddingTop() + inset,
                    getWidth() - getPaddingRight() - inset,
                    getHeight() - getPaddingBottom() - inset);
        }

        if(prizeBitmap != null && !prizeBitmap.isRecycled()){
            canvas.drawBitmap(prizeBitmap, null, bitmapRect, bitmapPaint);
        }

        // Half the content width minus half the stroke; with content 100 px and stroke 6 px this
        // gives 50 − 3 = 47, so the stroke's outer edge meets the content edge. Only the width is
        // used, so the arc assumes a square view.
        float radius = (getRealWidth() / 2) - strokeWidth / 2;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // Android angles start at 3 o'clock and grow clockwise, so −85° is 5° past the top; the
        // arc is stroked without joining the center.
        canvas.drawArc(arcRect, -85, sweepAngle, false, strokePaint);
    }

    /**
     * Lower days return early, and nothing here invalidates, so the new arc appears on the next
     * draw. Integer math: day 3 gives 1080 / 7 = 154°, and day 7 gives a full 360°.
     */
    public void setCurrentDay(int day) {
        if(day < this.day){
            return;
        }

        this.day = day;
        // Seven days make the full circle
        sweepAngle = day * 360 / 7;
    }
}
