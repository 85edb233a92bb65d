/*
 * Builds a header showing how many wins each battle topic has, as one thin row of coloured strips
 * sized by win count and, under it, a row of topic icons each followed by its count. setData
 * clears the view and rebuilds everything from two maps keyed by topic id: topic models for the
 * icons and win counts for the strips. Each new topic is placed by a small insertion sort, so both
 * rows run from the highest count down. A strip and its icon sit at the same index and share a
 * colour picked from the topic id.
 */
package ui.battle.history

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.CleverTextView

import core.toDp

import models.battle.BattleTopicModel

class BattleLeaderboardHeader @JvmOverloads constructor(
        context: Context?
) :
        LinearLayout(context) {

    init {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        // A null context throws here. Only the side paddings come from dimensions; top and bottom
        // padding stay zero.
        val paddingLeft = context!!.resources.getDimensionPixelSize(R.dimen.battle_leaderboard_header_padding_left)
        setPadding(
                paddingLeft,
                0,
                context.resources.getDimensionPixelSize(R.dimen.battle_leaderboard_header_padding_right),
                0
        )

    }

    fun setData(
            topics: android.support.v4.util.ArrayMap<Int, BattleTopicModel>,
            top: android.support.v4.util.ArrayMap<Int, Int>
    ) {
        // Clearing first makes each call rebuild the header instead of adding to the old rows.
        removeAllViews()

        val subtitle = CleverTextView(context)
        subtitle.gravity = Gravity.CENTER
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
        subtitle.typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
        subtitle.setTextColor(Color.WHITE)
        subtitle.alpha = 0.6f
        subtitle.setText(R.string.raiting_of_wins)

        val titleLayoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        )
        titleLayoutParams.gravity = Gravity.CENTER
        titleLayoutParams.bottomMargin = 16f.toDp()

        addView(subtitle, titleLayoutParams)

        // The map's own key order does not decide the final layout; the insertion below sorts the
        // rows by count.
        val keys = top.keys.toIntArray()

        val topLayout = LinearLayout(context)
        topLayout.orientation = LinearLayout.HORIZONTAL
        topLayout.gravity = Gravity.CENTER

        // The strip row is 8dp tall, and every strip fills that height.
        val topLayoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                8f.toDp()
        )
        topLayoutParams.bottomMargin = 16f.toDp()
        addView(topLayout, topLayoutParams)

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER

        val layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        )
        layoutParams.bottomMargin = 24f.toDp()

        addView(layout, layoutParams)

        keys.forEach { key ->

            val count = top[key]!!

            var index = 0

            // strips are kept ordered by count, largest first
            val childCount = topLayout.childCount
            // Finds the insertion index by scanning strips already placed and stopping at the
            // first with a smaller count. Equal counts go after earlier ones. With strips 5,4,3, a
            // new count 4 stops at index 2 and gives 5,4,4,3.
            while (index < childCount) {
                val c = topLayout.getChildAt(index)
                val topLayoutCount = c!!.tag as Int
                if (count > topLayoutCount) {
                    break
                }
                index++
            }

            val topView = View(context)
            topView.setBackgroundResource(R.drawable.bg_white_rounded_12)

            // The key modulo 8 picks the colour, so key 10 uses the third entry. MULTIPLY over the
            // white rounded background turns it that colour.
            topView.background.setColorFilter(
                    barColors[key % barColors.size].toInt(),
                    PorterDuff.Mode.MULTIPLY
            )
            // The tag holds the count that the scan above reads back for later keys.
            topView.tag = count
            // Zero width with weight equal to the count shares the row in proportion to the
            // counts. Counts 6 and 2 take 3/4 and 1/4 of the space left after margins, and a count
            // of 0 gets no width.
            val topLayoutViewParams = LayoutParams(
                    0,
                    LayoutParams.MATCH_PARENT,
                    count.toFloat()
            )

            topLayoutViewParams.marginEnd = 2f.toDp()
            topLayout.addView(topView, index, topLayoutViewParams)

            val topIconLayout = LinearLayout(context)
            topIconLayout.orientation = LinearLayout.HORIZONTAL
            topIconLayout.gravity = Gravity.CENTER

            val size = topIconLayout.context.resources.getDimensionPixelSize(
                    R.dimen.battle_leaderboard_header_item_icon_size
            )

            val icon = CleverImage(topIconLayout.context)
            icon.setBackgroundResource(R.drawable.bg_white_rounded_8)
            icon.background.setColorFilter(
                    barColors[key % barColors.size].toInt(),
                    PorterDuff.Mode.MULTIPLY
            )
            // Every key in the count map must also be in the topic map, or this throws.
            icon.loadSmallCached(topics[key]!!.getEmojiURL())

            val p = 3f.toDp()

            icon.setPadding(p, p, p, p)

            val iconParams = LayoutParams(size, size)
            iconParams.marginEnd = 8f.toDp()

            topIconLayout.addView(icon, iconParams)

            val countTextView = CleverTextView(topIconLayout.context)

            countTextView.typeface = Live.getTypeface(Live.FontType.TYPE_EXTRABOLD)

            val textSize = countTextView.context.resources.getDimensionPixelSize(
                    R.dimen.battle_leaderboard_header_item_text_size
            )

            countTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    textSize.toFloat()
            )
            countTextView.setTextColor(Color.WHITE)
            countTextView.text = count.toString()

            topIconLayout.addView(countTextView)

            val topIconLayoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            )

            topIconLayoutParams.marginEnd = 20f.toDp()

            // Reusing the strip's index keeps the icon row in the same order as the strips.
            layout.addView(topIconLayout, index, topIconLayoutParams)
        }
    }

    override fun onMeasure(
            widthMeasureSpec: Int,
            heightMeasureSpec: Int
    ) {
        // Width is forced to the parent's full size. Height is measured as unspecified so the
        // header takes the height of its content.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED)
        )
    }

    companion object {
        /**
         * Written as Long because these ARGB literals exceed Int.MAX_VALUE; toInt() at each use
         * keeps the same 32 bits as a colour int.
         */
        private val barColors = arrayOf(
                0xFFE35083.toLong(),
                0xFF4A90E2.toLong(),
                0xFFFFA54D.toLong(),
                0xFF4AE262.toLong(),
                0xFF8B572A.toLong(),
                0xFFBD10E0.toLong(),
                0xFFD0021B.toLong(),
                0xFF9B9B9B.toLong()
        )
    }
}
