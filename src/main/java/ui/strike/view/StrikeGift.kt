/*
 * Builds a vertical gift block: a 46dp icon, a large bold single-line number, and an 82x20dp
 * subtitle, all centred. setValue fills it from a numeric reward type and amount. setIconAndTitle
 * fills it from a remote icon and a title, and leaves the number unchanged. Both setters return
 * the view so calls can be chained after construction.
 */
package ui.strike.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.CleverTextView
import core.centeredLayoutParams
import core.toDp
import ui.strike.StrikeFragment

class StrikeGift @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private val icon: CleverImage = CleverImage(context)
    private val valueText: CleverTextView = CleverTextView(context).apply {
        typeface = Live.getTypeface(Live.FontType.TYPE_EXTRABOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        // The 8dp top padding separates the number from the icon above.
        setPadding(0, 8f.toDp(), 0, 0)
        // These three calls together keep the number on one line.
        maxLines = 1
        setLines(1)
        setSingleLine()
    }

    private val subtitleText: CleverTextView = CleverTextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
        setTextColor(Color.parseColor("#666666"))
        gravity = Gravity.CENTER
        // This keeps the subtitle on a single line inside its fixed 20dp height.
        maxLines = 1
        setLines(1)
        setSingleLine()
    }

    init {
        orientation = LinearLayout.VERTICAL

        addView(icon, centeredLayoutParams(46f.toDp(), 46f.toDp()))
        addView(valueText, centeredLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(subtitleText, centeredLayoutParams(82f.toDp(), 20f.toDp()))
    }

    fun setValue(type: Int, value: Int): StrikeGift {
        valueText.text = value.toString()
        // Type 100 selects the coin icon, and any other type, such as 0, selects the heart. The
        // subtitle label comes from StrikeFragment for the same type and value.
        icon.setImageGradientIcon(if (type == 100) R.drawable.coin_16 else R.drawable.ic_heart_filled_18_15)
        subtitleText.text = StrikeFragment.getRewardLabel(type, value)
        return this
    }

    fun setIconAndTitle(url: String, title: String): StrikeGift {
        icon.loadWithoutDiskCache(url)
        // The number text is not cleared here, so it keeps any earlier value.
        subtitleText.text = title;
        return this;
    }
}
