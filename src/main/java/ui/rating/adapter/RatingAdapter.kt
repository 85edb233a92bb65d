/*
 * Turns a ranked list of users into RecyclerView rows. The constructor builds a flat list of
 * AdapterItem entries once, each pairing a view type with its data. getItemViewType reads that
 * type, onCreateViewHolder creates the matching view class, and onBindViewHolder casts the view
 * and data back according to it. Later changes to the passed list do not reach the rows.
 */
package ui.rating.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import core.toDp
import models.UserModel
import ui.rating.view.BigRatingView
import ui.rating.view.FirstUserItemView
import ui.rating.view.LastUserItemView
import ui.rating.view.UserItemView

class RatingAdapter(private val users: ArrayList<UserModel>) : RecyclerView.Adapter<RatingAdapter.RatingViewHolder>() {

    companion object {

        /**
         * Pixel margin, converted once with toDp, applied to the sides of every list row, above
         * the first row and below the last row.
         */
        private val MARGIN = 12f.toDp()
    }

    class RatingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Holds a view type and untyped data: a list of three users for type 1, and a single UserModel
     * for the other types.
     */
    class AdapterItem(private val type: Int, private val data: Any?) {

        fun getType() = type

        fun getData() = data
    }

    // view types: 1 - top three, 2 - first row, 3 - middle row, 4 - last row
    private val items = ArrayList<AdapterItem>()

    init {
        // The podium header appears only when there are at least three users. It repeats users 0
        // to 2, who are also listed again as ordinary rows below it.
        if (users.size >= 3) {
            val data = ArrayList<UserModel>().apply {
                add(users[0])
                add(users[1])
                add(users[2])
            }

            items.add(AdapterItem(1, data))
        }

        for (i in 0 until users.size) {
            // Branch order matters here. With one user, index 0 is also the last index, so that
            // user becomes a first row and no last row is added. With five users the items are the
            // header followed by types 2, 3, 3, 3, 4, which gives six items.
            val item = when (i) {
                0 -> AdapterItem(2, users[i])
                users.size - 1 -> AdapterItem(4, users[i])
                else -> AdapterItem(3, users[i])
            }

            items.add(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RatingViewHolder {
        // An unknown view type falls through to this empty plain View.
        var itemView: View = View(parent.context)

        when (viewType) {
            1 -> {
                itemView = BigRatingView(parent.context)
            }

            2 -> {
                itemView = FirstUserItemView(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = MARGIN
                        marginEnd = MARGIN
                        topMargin = MARGIN
                    }
                }
            }

            3 -> {
                itemView = UserItemView(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = MARGIN
                        marginEnd = MARGIN
                    }
                }
            }

            4 -> {
                itemView = LastUserItemView(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = MARGIN
                        marginEnd = MARGIN
                        bottomMargin = MARGIN
                    }
                }
            }
        }

        return RatingViewHolder(itemView)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RatingViewHolder, position: Int) {
        val item = items[position]

        when (holder.itemViewType) {
            1 -> {
                holder.itemView.apply {
                    this as BigRatingView
                    setUsers(item.getData() as ArrayList<UserModel>)
                }
            }

            2 -> {
                holder.itemView.apply {
                    this as FirstUserItemView
                    // position is the adapter position. When the header is present, users[0] is
                    // shown as 1; with fewer than three users it is shown as 0.
                    bind(position, item.getData() as UserModel)
                }
            }

            3 -> {
                holder.itemView.apply {
                    this as UserItemView
                    bind(position, item.getData() as UserModel)
                }
            }

            4 -> {
                holder.itemView.apply {
                    this as LastUserItemView
                    bind(position, item.getData() as UserModel)
                }
            }
        }
    }

    /**
     * This type drives both onCreateViewHolder and the casts in onBindViewHolder, so the created
     * view and the bound data stay matched for each row.
     */
    override fun getItemViewType(position: Int): Int = items[position].getType()
}
