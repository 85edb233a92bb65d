package com.vk.quiz.fragments.quizmain.background

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import core.toDp

/**
 * Six stacked bitmap layers, each moved by offsetRects at its own speed to give depth.
 */
class ParallaxView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var width: Int = 0
    private var height: Int = 0

    private val bitmaps = arrayOfNulls<Bitmap>(6)

    private var gradient: LinearGradient? = null
    private val gradientRect = RectF()
    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun getRects(): Array<RectF?> {
        return rects
    }

    private val rects = arrayOfNulls<RectF>(6)

    /**
     * Each layer moves by its own multiple of the offset, so higher indices shift further. Layers
     * without a rect (before loadBitmaps) are skipped, and each rect keeps its width and height.
     */
    fun offsetRects(dx: Double, dy: Double) {
        for (i in 0..5) {
            val rect = rects[i] ?: continue
            val left = rect.left + i.layerSpeed() * dx
            val top = rect.top + i.layerSpeed() * dy
            rect.set(left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat())
        }
        invalidate()
    }

    /**
     * The context must be an Activity. Each layer is screen size plus margin on every side,
     * centred so the margin hangs off each edge: a 1080 px screen with a 700 px margin gives width
     * 2480 and left -700.
     */
    fun loadBitmaps() {
        val wm = (context as Activity).windowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val receivedHeight = size.y
        val receivedWidth = size.x
        width = receivedWidth + margin * 2
        height = receivedHeight + margin * 2
        val options = BitmapFactory.Options().apply {
            outWidth = width
            outHeight = height
        }
        for (i in 0..5) {
            val id = resources.getIdentifier("parallax$i", "drawable", context.packageName)
            bitmaps[i] = BitmapFactory.decodeResource(context.resources, id, options)
            val rect = RectF()
            rect.left = (receivedWidth - width) / 2f
            rect.top = (receivedHeight - height) / 2f
            rect.bottom = rect.top + height
            rect.right = rect.left + width
            rects[i] = rect
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        gradientRect.set(0f, measuredHeight * 0.50f, measuredWidth.toFloat(), measuredHeight.toFloat())
        if (gradient == null) {
            // Built only on the first measure. 0xFFFFFF has zero alpha, so it fades from
            // transparent to the opaque colour.
            gradient = LinearGradient(0f, measuredHeight * 0.50f, 0f, measuredHeight.toFloat(),
                    intArrayOf(0xFFFFFF, 0xFF7E17E6.toInt()), null, Shader.TileMode.CLAMP)
            gradientPaint.shader = gradient
        }
    }

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawn in index order, so higher layers cover lower ones. A layer whose bitmap is null or
        // recycled is skipped.
        for (i in 0..5) {
            val rect = rects[i]
            val bitmap = bitmaps[i]
            if (rect != null && bitmap != null && !bitmap.isRecycled) {
                canvas.drawBitmap(bitmap, null, rect, bitmapPaint)
            }
        }
        canvas.drawRect(gradientRect, gradientPaint)
    }

    /**
     * Layer 0 moves 1×, layer 1 11× and layer 5 51× the offset.
     */
    fun Int.layerSpeed(): Double {
        return this * 10.0 + 1
    }

    companion object {
        val margin = 350f.toDp()
    }

    fun reset() {
    }
}
