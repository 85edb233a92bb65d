/*
 * Draws a ring of dotsCount dots, colouring one dot per recorded answer and marking the next slot
 * with a pulsing ring. setPrevAnsewerCorrect appends to the answer list, and animateProgress then
 * reveals the coloured dots one by one while the ring pulses. stopAnimations hides the colours
 * again and cancels both animators. onDraw reads this shared state on every frame.
 */
package ui.battle.questions.nextquestion

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import core.toDp

internal class RoundDotsView @JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): View(context, attrs, defStyleAttr) {


    private var countAnimator: ValueAnimator? = null
    private var pulseAnimator: ValueAnimator? = null

    // Zero makes the drawing loop empty, so nothing is drawn.
    var dotsCount = 7

    private val dotPaint: Paint
    private val ringPaint: Paint
    private val answersList = ArrayList<Boolean>()
    // Highest dot index whose colour is revealed; -1 reveals none.
    private var progress = -1
    private var pulseScale = 1f
    init {
        dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        dotPaint.color = 0xffff8800.toInt()

        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        ringPaint.color = 0x40ffffff.toInt()
        ringPaint.strokeWidth = ringStrokeWidth
        ringPaint.style = Paint.Style.STROKE
    }


    fun setPrevAnsewerCorrect(correct: Boolean) {
        answersList.add(correct)
    }

    fun animateProgress(delay: Long) {
        // With three answers, progress steps 0, 1, 2, 3 over 400 ms after the delay, revealing
        // dots 0 to 2 in turn; with none it stays 0 and nothing is coloured.
        val propertyAnim = ValueAnimator.ofInt(0, answersList.size)
        propertyAnim.addUpdateListener { animation ->
            progress = animation.animatedValue as Int
            postInvalidateOnAnimation()
        }
        propertyAnim.duration = 400
        propertyAnim.interpolator = LinearInterpolator()
        propertyAnim.startDelay = delay
        propertyAnim.start()
        countAnimator = propertyAnim

        // Runs back and forth until stopAnimations cancels it.
        val scaleAnim = ValueAnimator.ofFloat(0.9f, 1.1f)
        scaleAnim.addUpdateListener { animation ->
            pulseScale = animation.animatedValue as Float
            postInvalidateOnAnimation()
        }
        scaleAnim.duration = 400
        scaleAnim.repeatCount = ValueAnimator.INFINITE
        scaleAnim.repeatMode = ValueAnimator.REVERSE
        scaleAnim.interpolator = LinearInterpolator()
        scaleAnim.start()
        pulseAnimator = scaleAnim
    }

    fun stopAnimations() {
        progress = -1
        countAnimator?.cancel()
        pulseAnimator?.cancel()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // Dots are laid out clockwise on a circle, starting from the top
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val base = 360f / dotsCount
        // Pulled in from the edge by ringInset so that the pulsing ring, at most 0.55 of ringInset
        // in radius, stays inside the view.
        val radius = measuredWidth / 2 - ringInset
        val current = answersList.size
        for (i in 0..dotsCount - 1) {
            // The angle is 90 degrees minus the dot's offset: with 4 dots, i = 1 gives 0 degrees,
            // so x = centre + radius and y = width - (0 + width/2), which is the right edge.
            val angle = Math.toRadians((base * i).toDouble()).unaryMinus() + 1.5707963267948966
            val x = (radius * Math.cos(angle) - 0.0 * Math.sin(angle)).toFloat() + measuredWidth / 2f
            // Subtracting from measuredWidth turns the upward maths y into the downward screen y;
            // the height is not read.
            val y = measuredWidth - ((radius * Math.sin(angle) + 0.0 * Math.cos(angle)).toFloat() + measuredWidth / 2f)
            // A dot is coloured only if it has a recorded answer and the count animation has
            // reached its index.
            if (i < current && i <= progress) {
                dotPaint.color = if (answersList[i]) 0xff37ecbd.toInt() else 0xffff5c5b.toInt()
            } else {
                dotPaint.color = 0x40ffffff
            }
            // The ring marks index answersList.size, the slot after the last recorded answer, with
            // a radius of half ringInset times pulseScale.
            if (i == current) {
                canvas.drawCircle(x, y, ringInset / 2 * pulseScale, ringPaint)
            }
            canvas.drawCircle(x, y, dotSize / 2, dotPaint)
        }
    }

    companion object {

        private val ringInset: Float = 24.5f.toDp().toFloat()
        private val ringStrokeWidth: Float = 3f.toDp().toFloat()
        private val dotSize: Float = 16f.toDp().toFloat()
    }
}
