/*
 * Draws an uppercase title centered across the screen width, with a thin horizontal line on each
 * side at mid-height. setText lays out the text and works out the line ends and the vertical text
 * offset; onDraw only paints those stored values. The height is fixed to the header size, and the
 * paints are shared by all instances.
 */
package kit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.vk.quiz.Live
import com.vk.quiz.helpers.QuizUtils
import core.toDp

/**
 * A title view used as a separator in lists
 */
class KitTitleSeparator @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View (context, attrs, defStyleAttr) {

    /**
     * Null until setText runs; until then onDraw paints no text.
     */
    private var textLayout: StaticLayout? = null

    private var lineTop             = 0f
    private var lineBottom          = 0f
    private var leftLineEnd         = 0f
    private var rightLineStart      = 0f
    private var textOffsetY         = 0f

    override fun onDraw (canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(lineMargin, lineTop, leftLineEnd, lineBottom, linePaint)
        // The right line ends at the screen width, not the view width, so it assumes the view
        // spans the screen.
        canvas.drawRect(rightLineStart, lineTop, QuizUtils.getScreenWidth() - lineMargin, lineBottom, linePaint)
        canvas.save()
        canvas.translate(0f, textOffsetY)
        textLayout?.draw(canvas)
        canvas.restore()
    }

    fun setText (text: String) {
	    textLayout = StaticLayout(text.toUpperCase(), 0, text.toUpperCase().length, textPaint, QuizUtils.getScreenWidth(), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
        lineTop        = headerHeight / 2f
        lineBottom     = lineTop + linePaint.strokeWidth
        // The lines stop textPadding short of the text. With screen 1080, text 200 px wide and
        // padding 36 px: leftLineEnd 404, rightLineStart 676.
        leftLineEnd    = textLayout!!.getLineLeft (0) - textPadding
        rightLineStart = textLayout!!.getLineRight(0) + textPadding
        // Centers the text block vertically within the header.
        textOffsetY    = headerHeight / 2f - textLayout!!.height / 2
        invalidate()
    }

    override fun onMeasure (widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY)
        )
    }

    override fun hasOverlappingRendering () = false

    companion object {

        private val headerHeight  	= 28f.toDp()
        private val lineMargin    	= 32f.toDp().toFloat()
        private val textPadding   	= 12f.toDp().toFloat()

        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {

		    // White at alpha 0x29, roughly 16% opaque.
		    color       = Color.parseColor("#29ffffff")
		    style       = Paint.Style.STROKE
		    // Half a dp thick; setText uses this width as the line height.
		    strokeWidth = 1f.toDp() / 2f
		    strokeJoin  = Paint.Join.ROUND
		    strokeCap   = Paint.Cap.ROUND
		    isDither    = true
	    }

	    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
		    it.typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
		    it.color = 0xFFFFFFFF.toInt()
		    it.textSize = 14f.toDp().toFloat()
	    }
    }
}
