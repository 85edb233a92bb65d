/*
 * Builds a horizontal row with a 32dp icon on the left and a vertical text column on the right,
 * where a bold value sits above a dimmer label. init builds the column through
 * createContentLayout, then styleValue and styleLabel add the texts to it. Callers fill the row
 * with one of two setters. setReward shows a gradient resource icon, a title and a "+N" value.
 * setImageAndLabel loads the icon from a URL and sets only the label, so the value text keeps
 * whatever it held before.
 */
package ui.strike.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.CleverTextView
import core.toDp
import java.util.Locale

class StrikeDataView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private val icon: CleverImage
    private val valueText: CleverTextView
    private val labelText: CleverTextView

    init {
        icon = CleverImage(context)
        valueText = CleverTextView(context)
        labelText = CleverTextView(context)

        orientation = HORIZONTAL

        // The icon is a fixed square, sized by the shared companion value.
        addView(icon, LayoutParams(iconSize, iconSize))

        val layout = createContentLayout();

        // Children are added in call order, so the value is placed above the label.
        styleValue(layout);
        styleLabel(layout);

        addView(layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImageAndLabel(url: String?, label: String?) {
        // The URL goes to the icon's own loadWithoutDiskCache.
        icon.loadWithoutDiskCache(url)
        labelText.text = label
    }

    fun setReward(iconRes: Int, title: String, value: Int) {
        icon.setImageGradientIcon(iconRes)
        labelText.text = title
        // A value of 5 gives "+5", with digits in the default locale.
        valueText.text = String.format(Locale.getDefault(), "+%d", value)
    }

    private fun styleLabel(layout: LinearLayout) {
        // In ARGB, 0x80 alpha makes the label roughly half-transparent white.
        labelText.setTextColor(Color.parseColor("#80ffffff"))
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
        labelText.typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
        layout.addView(labelText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    private fun styleValue(layout: LinearLayout) {
        valueText.setTextColor(Color.WHITE)
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
        valueText.typeface = Live.getTypeface(Live.FontType.TYPE_EXTRABOLD)
        layout.addView(valueText)
    }

    private fun createContentLayout(): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        // The column does not clip its children at the 6dp left padding.
        layout.clipToPadding = false
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(6f.toDp(), 0, 0, 0)
        return layout;
    }

    companion object {
        /**
         * Computed once in the companion and shared by every instance.
         */
        private val iconSize = 32f.toDp()
    }
}
