/*
 * Fills an arch along the top of its host view, white by default, which StrikeFragment places
 * between the day list and the white content below it. The geometry comes from the host's measured
 * width and from waveHeight, both read on every draw, and each setter repaints by invalidating the
 * host.
 */
package ui.strike

import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View
import core.toDp

class WaveDrawable(private val parentView: View) : Drawable() {

    private var waveHeight = DEFAULT_WAVE_HEIGHT

    private var color = Color.WHITE

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        refreshPaint()
    }

    fun setWaveHeight(waveHeight: Int) {
        this.waveHeight = waveHeight
        refreshPaint()
    }

    fun setColor(color: Int) {
        this.color = color
        refreshPaint()
    }

    private fun refreshPaint() {
        paint.color = color
        parentView.invalidate()
    }

    override fun draw(canvas: android.graphics.Canvas) {
        path.reset()

        // Arch from the left to the right edge, bulging towards the top
        val middleX = parentView.measuredWidth / 2f
        // atan2(0, middleX) is 0 for any non-negative width, so the angle is always -90 degrees
        // and the control point lands at about (middleX, -waveHeight); e.g. width 400 and height
        // 28 give (200, -28).
        val angle = kotlin.math.atan2(0.0, middleX.toDouble()) * (180.0 / Math.PI) - 90
        val radians = Math.toRadians(angle)

        val x1 = (middleX + waveHeight * kotlin.math.cos(radians))
        val y1 = (waveHeight * kotlin.math.sin(radians))

        // The curve runs from the bottom-left to the bottom-right corner, and the filled path
        // closes back along that bottom line.
        path.moveTo(0f, waveHeight.toFloat())
        path.cubicTo(
            0f, waveHeight.toFloat(),
            x1.toFloat(), y1.toFloat(),
            parentView.measuredWidth.toFloat(), waveHeight.toFloat()
        )
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter) {}

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth() = parentView.measuredWidth

    override fun getIntrinsicHeight() = parentView.measuredHeight

    companion object {
        /**
         * StrikeFragment also uses this value as the host view's height, so the arch's endpoints
         * sit on the view's bottom edge.
         */
        val DEFAULT_WAVE_HEIGHT = 28f.toDp()
    }
}
