/*
 * Builds the static card that closes the reward list, with a bold white title and a dimmer
 * subtitle stacked vertically. Both texts come from string resources and are set once in init, so
 * the card has nothing to bind later.
 */
package ui.strike.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CleverTextView
import core.format
import core.toDp

class StrikeNextWeekView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = LinearLayout.VERTICAL
        // The 16dp/9dp padding matches the padding of the reward cards.
        setPadding(16f.toDp(), 9f.toDp(), 16f.toDp(), 9f.toDp())

        // Calling title before subtitle sets their top-to-bottom order.
        addTitle()
        addSubtitle()
    }

    private fun addTitle() {
        // Inside apply, this is the new text view, and addView attaches it as a child of the card.
        CleverTextView(context)
                .apply {
                    text = format(R.string.next_week)
                    setTextColor(Color.WHITE)
                    typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);

                    addView(this)
                }
    }

    private fun addSubtitle() {
        CleverTextView(context)
                .apply {
                    // The 2dp top padding separates the subtitle from the title.
                    setPadding(0, QuizUtils.dpToPx(2f), 0, 0)
                    text = format(R.string.new_bonus_next_week)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                    setTextColor(Color.parseColor("#80ffffff"))
                    typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)

                    addView(this)
                }
    }
}
