/*
 * Reports a single page, supplies two title strings, turns off swipe refresh and leaves
 * setupRecycler empty. The list content is set by the fragment instead.
 */
package ui.rating.adapter

import android.support.v7.widget.RecyclerView
import com.vk.quiz.R
import core.format
import kit.KitListPagerAdapter

class RatingPagerAdapter : KitListPagerAdapter() {

    override fun getCount() = 1

    override fun getTitles(): Array<String> {
        return arrayOf(format(R.string.game_for_money), format(R.string.battle_game_title))
    }

    override fun hasSwipeRefresh() = false

    override fun setupRecycler(list: RecyclerView, position: Int) {
    }
}
