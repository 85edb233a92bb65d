/*
 * Fixed-height title bar with a close icon at the start, a centered title spanning the bar, and
 * optional views on the right added through addEndView. The top padding equals the status bar
 * height, and onMeasure forces the height to barHeight, which is 56 dp plus that same status bar
 * height, so the visible part stays 56 dp tall. A tap on the close icon goes to listener, which
 * KitFragment sets to itself.
 */
package kit

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.helpers.QuizUtils
import core.toDp

class KitToolBar @JvmOverloads constructor(context: Context,
                                           attrs: AttributeSet? = null,
                                           defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    companion object {

        private val ICON_SIZE = 36f.toDp()
        private val MARGIN = 10f.toDp()
        private val BAR_HEIGHT = 56f.toDp()
    }

    var listener: OnIconClickListener? = null
    private val closeButton: ImageView = ImageView(context)
    private val titleView: KitTextView = KitTextView(context)

    init {
        closeButton.apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.ic_close_white36dp)
            // listener is read at click time, so one set after construction still receives the
            // tap. With none set, the tap does nothing.
            setOnClickListener { listener?.onIconClick() }
        }

        titleView.apply {
            gravity = Gravity.CENTER
            typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
            setTextColor(Color.WHITE)
            textSize = 19f
        }

        setPadding(0, QuizUtils.getStatusBarHeight(context).toInt(), 0, 0)
        addView(closeButton, LayoutParams(ICON_SIZE, ICON_SIZE).apply {
            gravity = Gravity.START
            marginStart = MARGIN
            topMargin = MARGIN
        })

        // The title fills the whole bar with centered text, so its position does not depend on the
        // close icon's width.
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun addEndView(view: View) {
        // Uses Gravity.RIGHT rather than END, so in right-to-left layouts end views stay on the
        // right while the START-aligned close icon moves.
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT))
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    val barHeight: Int
        get() = (BAR_HEIGHT + QuizUtils.getStatusBarHeight(context)).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width keeps the parent's offered size, now as EXACTLY, and the height is always
        // barHeight whatever the parent asks. A WRAP_CONTENT height from KitFragment still
        // measures to 56 dp plus the status bar.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY))
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    interface OnIconClickListener {

        fun onIconClick()
    }
}
