/*
 * A fixed-size white tile showing an image centred above a text label strip along its bottom edge.
 * It ignores the parent's size constraints and exposes its scale as a getter/setter pair, so
 * callers that work by property name can scale the whole tile uniformly.
 */
package ui.battle.selecttheme.view

import android.content.Context
import android.graphics.Color
import android.support.annotation.Keep
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverImage
import core.ButtonBackgrounds
import core.toDp
import kit.KitTextView

class ThemeView @JvmOverloads constructor(context: Context,
                                          attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val cleverImage: CleverImage =  CleverImage(context)
    private val themeLabel: KitTextView

    init {
        themeLabel = KitTextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM))
            gravity = Gravity.CENTER.toInt()
            setTextColor(Color.BLACK)
            setBackgroundResource(R.drawable.bg_top_divider)
        }
        background = ButtonBackgrounds.createBackground(Color.WHITE, 28)

        // Under Gravity.CENTER the bottom margin lifts the image by the full 14. Ignoring padding,
        // its top is (148 - 64) / 2 - 14 = 28, so it spans 28 to 92 and stays clear of the 52-high
        // label, which starts at 148 - 52 = 96.
        addView(cleverImage, FrameLayout.LayoutParams(64f.toDp(), 64f.toDp(), Gravity.CENTER).apply {
            setMargins(0, 0, 0, 14f.toDp())
        })
        addView(themeLabel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 52f.toDp(), Gravity.BOTTOM))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both specs are replaced with EXACTLY values, so the tile always measures 132 by 148
        // after toDp, whatever the parent asks for.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(132f.toDp(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(148f.toDp(), View.MeasureSpec.EXACTLY))
    }

    @Keep
    fun setScale(scale: Float) {
        scaleY = scale
        scaleX = scale
    }

    @Keep
    fun getScale(): Float {
        // Only scaleX is read; it matches scaleY as long as the scale changes only through
        // setScale.
        return scaleX
    }
}
