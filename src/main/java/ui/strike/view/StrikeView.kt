/*
 * Shows one day's reward as a vertical card. A "day N" title sits above three StrikeDataView rows
 * for coins, lives and a linked item, and each row is 32dp high with a 6dp top margin. bindReward
 * sets the title and shows only the rows whose data is present. It marks the other rows GONE, so
 * they take no space and the card shrinks. setHighlighted swaps the background between a drawable
 * and transparent. Because the adapter reuses cards, both setters set every property in both
 * branches, so no value from an earlier reward stays behind.
 */
package ui.strike.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CleverTextView
import core.toDp
import models.StrikeData
import ui.strike.StrikeFragment
import java.util.Locale

class StrikeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {


    private val titleView: CleverTextView = CleverTextView(context).apply {
        typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
        setTextColor(Color.WHITE)
        // Setting the textSize property takes the value in sp.
        textSize = 17f
    }

    private val coinsView: StrikeDataView = StrikeDataView(context)
    private var lifesView: StrikeDataView = StrikeDataView(context)
    private val linkView: StrikeDataView = StrikeDataView(context)

    init {
        orientation = LinearLayout.VERTICAL
        clipToPadding = false
        // The bottom padding is 4dp larger than the top.
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding + 4f.toDp())

        addView(titleView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        .apply {
            setMargins(0, 0, 0, QuizUtils.dpToPx(2f))
        })

        addView(coinsView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight)
                .apply { setMargins(0, QuizUtils.dpToPx(6f), 0, 0) })

        addView(lifesView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight)
                .apply { setMargins(0, QuizUtils.dpToPx(6f), 0, 0) })

        addView(linkView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight)
                .apply { setMargins(0, QuizUtils.dpToPx(6f), 0, 0) })


    }

    /**
     * Returns the same view so calls can be chained.
     */
    fun setHighlighted(highlighted: Boolean): StrikeView = this.apply {
        if (highlighted)
            setBackgroundResource(R.drawable.bg_strike_page)
        else
            setBackgroundColor(Color.TRANSPARENT);
    }

    fun bindReward(reward: StrikeData.DailyReward) {
        // The dayNumber is put into the localized day_index format string, so day 3 fills its
        // placeholder with 3.
        titleView.text = String.format(Locale.getDefault(), context.getString(R.string.day_index), reward.dayNumber)

        // A count of zero or less hides the coins row.
        if (reward.reward.coins > 0) {
            coinsView.visibility = View.VISIBLE
            coinsView.setReward(R.drawable.coin_16, StrikeFragment.getCloverWord(reward.reward.coins), reward.reward.coins)
        }
        else coinsView.visibility = View.GONE

        // The lives row uses the same rule with the heart icon.
        if (reward.reward.lifes > 0) {
            lifesView.visibility = View.VISIBLE
            lifesView.setReward(R.drawable.ic_heart_filled_18_15, StrikeFragment.getLifeWord(reward.reward.lifes), reward.reward.lifes)
        }
        else lifesView.visibility = View.GONE

        // TextUtils.isEmpty treats both null and "" as empty, and either one hides the link row.
        if (!TextUtils.isEmpty(reward.reward.iconURL)) {
            linkView.visibility = View.VISIBLE
            linkView.setImageAndLabel(reward.reward.iconURL, reward.reward.iconText)
        }
        else
            linkView.visibility = View.GONE
    }

    companion object {
        /**
         * These sizes are converted once and shared by all cards.
         */
        private val rowHeight = 32f.toDp()
        private val horizontalPadding = 16f.toDp()
        private val verticalPadding = 9f.toDp()
    }
}
