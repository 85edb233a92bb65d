/*
 * Sets up the two notification pages, invitations and then waiting, and gives each page's
 * RecyclerView row spacing and a left-swipe handler.
 */
package ui.notifications.adapters

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import com.vk.quiz.R
import core.format
import kit.KitListPagerAdapter
import ui.notifications.NotificationSwipeCallback

class NotificationsPagerAdapter: KitListPagerAdapter() {

	override fun setupRecycler(list: RecyclerView, pos: Int) {
		list.addItemDecoration(ItemSpacingDecoration())

		// Drag directions are 0 and swipes go LEFT only. The listener keeps this list, so a swipe
		// reaches whatever adapter the page holds at that moment.
		val swipeCallback = NotificationSwipeCallback(0, ItemTouchHelper.LEFT, SwipeDeleteListener(list))
		val itemTouchHelper = ItemTouchHelper(swipeCallback)
		itemTouchHelper.attachToRecyclerView(list)
	}

	override fun getCount(): Int {
		return 2
	}

	override fun getTitles(): Array<String> {
		return arrayOf(format(R.string.clever_game_invates), format(R.string.clever_game_wait))
	}
}
