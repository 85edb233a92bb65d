/*
 * Fills a list with exactly one full-size NotDataView placeholder row, used when there are no
 * notifications to show.
 */
package ui.notifications.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import ui.notifications.view.NotDataView

class EmptyNotificationsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        return createEmptyViewHolder(parent, type)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast always holds, because createEmptyViewHolder builds an EmptyViewHolder for every
        // view type.
        bindEmptyViewHolder(holder as EmptyViewHolder, position)
    }

    override fun getItemCount() = 1

    fun createEmptyViewHolder(parent: ViewGroup, type: Int): EmptyViewHolder {
        val view = NotDataView(parent.context)
        // MATCH_PARENT in both directions lets the single placeholder fill the whole page.
        view.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        return EmptyViewHolder(view)
    }

    fun bindEmptyViewHolder(holder: EmptyViewHolder, pos: Int) {
        // nothing
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
