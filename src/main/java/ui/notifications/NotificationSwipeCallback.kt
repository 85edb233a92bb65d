/*
 * Drives swipe gestures on notification rows for ItemTouchHelper. A finished swipe goes to the
 * OnSwipeListener with the holder, direction and adapter position. The drawing, selection and
 * reset hooks act on the holder's overlay view instead of the whole row, so a row whose holder is
 * not a NotificationViewHolder, or has no overlay, gets no swipe drawing. ItemTouchHelper calls
 * onSelectedChanged when a swipe starts, onChildDraw and onChildDrawOver on each frame with the
 * current offset, onSwiped once the threshold is passed, and clearView when the row settles.
 */
package ui.notifications

import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import ui.notifications.adapters.NotificationsAdapter.NotificationViewHolder
import ui.notifications.view.NotificationView

class NotificationSwipeCallback(
		dragDirs: Int,
		swipeDirs: Int,
		private val listener: OnSwipeListener
): ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

	override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
		// The position is read before the listener changes the adapter; it can be
		// RecyclerView.NO_POSITION if the row has already left the adapter.
		listener.onItemSwiped(viewHolder, direction, viewHolder.adapterPosition)
	}

	override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
		return true
	}

	override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
							 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
		if (viewHolder !is NotificationViewHolder) return
		val overlayView = viewHolder.overlayView
		if (overlayView != null) {
			// The default UI util translates only the overlay by dX and dY, so the row's own
			// itemView stays where it is while the overlay slides.
			ItemTouchHelper.Callback.getDefaultUIUtil()
					.onDraw(c, recyclerView, overlayView, dX, dY, actionState, isCurrentlyActive)
		}
	}

	override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
								 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
		if (viewHolder !is NotificationViewHolder) return
		if (viewHolder.itemView is NotificationView) {
			val itemView = viewHolder.itemView as NotificationView
			val overlayView = itemView.getOverlayView()
			ItemTouchHelper.Callback.getDefaultUIUtil()
					.onDrawOver(c, recyclerView, overlayView, dX, dY, actionState, isCurrentlyActive)
			// The row also gets the raw horizontal offset; for a LEFT swipe, dX runs from 0 toward
			// minus the row width.
			itemView.setTouchMove(dX)
		}
	}

	override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, actionState: Int) {
		if (holder != null && holder is NotificationViewHolder) {
			val overlayView = holder.overlayView ?: return
			// super is not called here, so ItemTouchHelper's default selection handling of the
			// whole itemView does not run; only the overlay is marked selected.
			ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(overlayView)
		}
	}

	override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
		if (viewHolder !is NotificationViewHolder) return
		val overlayView = viewHolder.overlayView
		if (overlayView != null) {
			// This resets the overlay's translation from the swipe, so a recycled holder does not
			// reappear shifted.
			ItemTouchHelper.Callback.getDefaultUIUtil().clearView(overlayView)
		}
	}

	interface OnSwipeListener {

		fun onItemSwiped(holder: RecyclerView.ViewHolder, direction: Int, position: Int)
	}
}
