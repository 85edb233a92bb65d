/*
 * Pager with exactly two list pages, exchange and get coins, whose lists get 12dp padding on every
 * side without clipping, so items can scroll through the padding; swipe-to-refresh is off.
 */
package ui.coins

import android.support.v7.widget.RecyclerView
import com.vk.quiz.R
import com.vk.quiz.helpers.QuizUtils
import core.format
import kit.KitListPagerAdapter

class CoinTabsAdapter : KitListPagerAdapter() {
    override fun setupRecycler(list: RecyclerView, position: Int) {
        list.setPadding(padding, padding, padding, padding)
        list.clipToPadding = false
    }

    /**
     * The title order sets the page order, and the array has to stay the same size as getCount's
     * 2.
     */
    override fun getTitles(): Array<String> = arrayOf(format(R.string.exchange_coins), format(R.string.get_coins))

    override fun hasSwipeRefresh(): Boolean {
        return false
    }

    override fun getCount(): Int {
        return 2
    }

    companion object {
        private val padding = QuizUtils.dpToPx(12f)
    }
}
