/*
 * Adds the same toDp(5f) gap above and below every row, so two neighbouring rows sit twice that
 * distance apart.
 */
package ui.notifications.adapters

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import core.toDp

class ItemSpacingDecoration: RecyclerView.ItemDecoration() {

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		super.getItemOffsets(outRect, view, parent, state)
		outRect.top = 5f.toDp()
		outRect.bottom = outRect.top
	}
}
