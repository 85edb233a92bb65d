/*
 * Removes a swiped row from a NotificationsAdapter list and swaps in the empty placeholder when
 * nothing is left.
 */
package ui.notifications.adapters

import android.support.v7.widget.RecyclerView
import ui.notifications.NotificationSwipeCallback

class SwipeDeleteListener (private val list: RecyclerView): NotificationSwipeCallback.OnSwipeListener {

	override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
		// Any other adapter, such as EmptyNotificationsAdapter, ignores the swipe.
		if (list.adapter != null && list.adapter is NotificationsAdapter) {
			val adapter = list.adapter as NotificationsAdapter
			adapter.removeItem(position)
			// Replace adapter with the empty state
			if (list.adapter.itemCount == 0 && position == 0) {
				// Example: swiping the only incoming row at position 0 leaves zero items, so the
				// placeholder adapter replaces the list's adapter.
				list.adapter = EmptyNotificationsAdapter()
			}
		}
	}
}
