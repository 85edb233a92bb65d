/*
 * Draws a gradient speech bubble whose body is sized from a single line of text, with a downward
 * tip at its horizontal centre. setText measures the text and stores its bounds. onMeasure then
 * forces the view to exactly the size getTipWidth and getTipHeight derive from those bounds, and
 * rebuilds the gradient for that height. onDraw traces the body and tip as one path, then draws
 * the text inside it. setText therefore has to run before the view is measured, or the width is
 * based on zero-sized text.
 */
package com.vk.quiz.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.view.View;

import com.vk.quiz.Live;
import com.vk.quiz.helpers.QuizUtils;

public class SpeechBubbleView extends View {
	private static int tipHeight = QuizUtils.dpToPx(10);
	private static int textPadding = QuizUtils.dpToPx(16);
	private static int textTopOffset = QuizUtils.dpToPx(12);
	/**
	 * Static, so the colour, font and size are shared by every bubble and set once in the static
	 * block below.
	 */
	private static TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text;
	private Path tipPath = new Path();
	private int textWidth;
	private int textHeight;

	static {
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
		textPaint.setTextSize(QuizUtils.dpToPx(16));
	}

	public SpeechBubbleView(Context context) {
		super(context);
	}

	public void setText(String text) {
		this.text = text;

		// The bounds come from the same paint used in onDraw, so the measured size matches what is
		// drawn.
		Rect textBounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		textWidth = textBounds.width();
		textHeight = textBounds.height();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The rectangle ends tipHeight above the bottom, and the tip reaches 3dp below the
		// measured height, so its point can extend past the view's bounds.
		int center = getMeasuredWidth() / 2;
		tipPath.reset();
		tipPath.moveTo(0, 0);
		tipPath.lineTo(getMeasuredWidth(), 0);
		tipPath.lineTo(getMeasuredWidth(), getMeasuredHeight() - tipHeight);

		tipPath.lineTo(center + tipHeight, getMeasuredHeight() - tipHeight);
		tipPath.lineTo(center, getMeasuredHeight() + QuizUtils.dpToPx(3));
		tipPath.lineTo(center - tipHeight, getMeasuredHeight() - tipHeight);

		tipPath.lineTo(0, getMeasuredHeight() - tipHeight);
		tipPath.close();

		//draw
		canvas.drawPath(tipPath, fillPaint);

		//draw text
		canvas.drawText(text, textPadding, textHeight + textTopOffset, textPaint);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, and the size always comes from the text and the
		// fixed 44dp-plus-tip height.
		super.onMeasure(MeasureSpec.makeMeasureSpec(getTipWidth(), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(getTipHeight(), MeasureSpec.EXACTLY));

		// The gradient spans the new measured height, so it is recreated on every measure pass.
		fillPaint.setShader(new LinearGradient(0, 0, 0,
			getMeasuredHeight(), Color.parseColor("#FF6A4C"), Color.parseColor("#FF4C6B"), Shader.TileMode.CLAMP));
	}

	/**
	 * Example: with textPadding at 32px and text 100px wide, the bubble is 164px wide.
	 */
	public int getTipWidth() {
		return textWidth + textPadding * 2;
	}

	public int getTipHeight() {
		return QuizUtils.dpToPx(44) + tipHeight;
	}
}
