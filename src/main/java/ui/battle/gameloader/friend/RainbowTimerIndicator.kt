/*
 * Draws six concentric half-rings over a filled background and erases them one at a time. Each
 * pass of a value animator shrinks the current outermost ring from a full half-circle to nothing,
 * and the next pass then takes the ring inside it. All sizes are fixed on the first measure. The
 * length of each pass is chosen from the signed-in user's id.
 */
package ui.battle.gameloader.friend

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.vk.sdk.VKAccessToken
import core.toDp

class RainbowTimerIndicator : View {
	companion object {
		const val normalSpeedPeriod    = 5000L
		const val fastSpeedPeriod      = 7500L
		const val veryFastSpeedPeriod  = 10000L
	}

	private var baseRect: RectF? = null
	private var progress  = 0F
	private var arcs: Array<RectF?>? = null

	private var gradient: LinearGradient? = null
	private var animator: ValueAnimator? = null
	/**
	 * Length of one ring's pass; six passes make the whole run, for example 6 × 5000 ms = 30 s.
	 */
	private var duration = 5000L

	private val arcPaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = 0x30FFFFFF
		strokeWidth = 3F.toDp().toFloat()
		style = Paint.Style.STROKE
		strokeCap = Paint.Cap.ROUND
	}

	private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = 0xff000000.toInt()
		style = Paint.Style.FILL_AND_STROKE
	}

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	init {
		val myUserId = VKAccessToken.currentToken().userId.toInt()

		// For example, id 7 leaves 1 and picks 7500 ms. A negative id gives a negative remainder,
		// matches no branch and keeps 5000 ms.
		when (myUserId % 3) {
			0 -> duration = normalSpeedPeriod
			1 -> duration = fastSpeedPeriod
			2 -> duration = veryFastSpeedPeriod
		}
	}

	/**
	 * Index of the ring now shrinking; rings below this index are no longer drawn.
	 */
	private var step = 0
	fun startAnimation() {
		animator = ValueAnimator.ofFloat(1F, 0F).apply {
			setDuration(this@RainbowTimerIndicator.duration)
			interpolator = LinearInterpolator()
			addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
				override fun onAnimationUpdate(animation: ValueAnimator?) {
					progress = this@apply.animatedValue as Float
					invalidate()
				}
			})
			addListener(object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					super.onAnimationEnd(animation)

					// Each finished pass moves on to the next ring and restarts until all six are
					// done. Step is never reset, so a later startAnimation carries on from where
					// the last run stopped.
					++step

					if (step < 6) {
						startAnimation()
					}
				}
			})
		}

		animator?.start()
	}

	public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val calculatedWidth = View.MeasureSpec.getSize(widthMeasureSpec)

		// The view is always half as tall as it is wide, so a half-circle centred on the bottom
		// edge fits inside it.
		setMeasuredDimension(calculatedWidth, calculatedWidth / 2)

		// Geometry is built only on the first measure, so later size changes keep the first
		// values.
		if (arcs == null) {
			val cx = measuredWidth / 2
			val cy = measuredHeight

			arcs = arrayOfNulls(6)
			for (i in 0 until 6) {
				// Ring 0 is the outermost. At a width of 400 px and density 1, the radii run from
				// 198 down to 148 px in 10 px steps.
				val size = cx - 2F.toDp() - 10F.toDp() * i
				arcs!![i] = RectF()
				arcs!![i]!!.set((cx - size).toFloat(), (cy - size).toFloat(), (cx + size).toFloat(), (cy + size).toFloat())
			}
		}

		if (gradient == null) {
			// The gradient and the base band both cover the bottom 50dp, where they are drawn over
			// the lower ends of the rings.
			val startY = measuredHeight - 50F.toDp().toFloat()
			val endY = measuredHeight.toFloat()

			gradient = LinearGradient(0F, startY, 0F, endY, intArrayOf(0x007E17E6, 0xFF7E17E6.toInt()), null, Shader.TileMode.CLAMP)
			fillPaint.shader = gradient
		}

		if (baseRect == null) {
			baseRect = RectF()
			baseRect?.set(0F, measuredHeight - 50F.toDp().toFloat(), measuredWidth.toFloat(), measuredHeight.toFloat())
		}
	}

	public override fun onDraw(canvas: Canvas) {
		canvas.drawColor(0xFF7E17E6.toInt())

		for (i in step until 6) {
			// Each arc starts at -180° on the left and sweeps clockwise over the top. Only the
			// current ring's sweep shrinks with progress. The arcs are filled in onMeasure, which
			// layout runs before drawing.
			canvas.drawArc(arcs!![i], -180F, if (i == step) 180F * progress else 180F, false, arcPaint)
		}

		canvas.drawRect(baseRect, fillPaint)
	}
}
