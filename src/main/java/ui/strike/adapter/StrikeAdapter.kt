/*
 * Shows each daily reward of a StrikeData as a fixed-width card, then one extra card at the end
 * that tells about next week. getItemCount adds one slot to the reward list, and getItemViewType
 * gives that last slot type 1. createItemHolder turns type 1 into a StrikeNextWeekView and type 0
 * into a StrikeView. Binding fills and highlights only the type 0 reward cards.
 */
package ui.strike.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import core.toDp
import models.StrikeData
import ui.strike.view.StrikeNextWeekView
import ui.strike.view.StrikeView

class StrikeAdapter(private val strikeData: StrikeData) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds no state of its own; the card view is the item view itself.
     */
    inner class StrikeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        /**
         * The cast works because createItemHolder is the only place holders are built.
         */
        bindHolder(holder as StrikeViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createItemHolder(parent!!, viewType)
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): StrikeViewHolder {
        val itemView: LinearLayout = when (viewType) {
            1 -> StrikeNextWeekView(parent.context)
            else -> StrikeView(parent.context)
        }

        // Every card gets the same width, 146f converted by toDp, and wraps its height.
        itemView.layoutParams = RecyclerView.LayoutParams(146f.toDp(), ViewGroup.LayoutParams.WRAP_CONTENT)

        return StrikeViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // For example, 7 rewards give 8 items, and position 7 is the teaser.
        return strikeData.rewards.size + 1
    }

    fun bindHolder(holder: StrikeViewHolder, position: Int) {
        // Type 1 is the teaser, and it has no reward to bind.
        if (holder.itemViewType != 0) {
            return
        }

        val reward = holder.itemView as StrikeView

        val item = strikeData.rewards.get(position)
        reward.bindReward(item)

        // With dayNumber 3, position 2 is highlighted. With dayNumber 0, position 0 is highlighted
        // instead of none. Both branches set the flag, so a recycled card never keeps an old
        // highlight.
        if (strikeData.dayNumber == 0 && position == 0) {
            (holder.itemView as StrikeView).setHighlighted(true)
        } else {
            (holder.itemView as StrikeView).setHighlighted(position == strikeData.dayNumber - 1)
        }
    }

    // The last item is the next-week teaser
    override fun getItemViewType(position: Int): Int {
        return if (itemCount - 1 == position) 1 else 0
    }
}
