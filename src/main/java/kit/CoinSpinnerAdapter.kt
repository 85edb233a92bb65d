/*
 * Shows a single centred coin spinner that fills the list. The adapter always reports one item,
 * and each holder it creates wraps a 56dp CoinSpinner in a full-size FrameLayout. Binding a holder
 * posts a task to the spinner that starts it on a later turn of the message loop.
 */
package kit

import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.vk.quiz.widgets.CoinSpinner

import core.toDp

class CoinSpinnerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because every holder this adapter makes comes from createSpinnerHolder.
        bindSpinnerHolder(holder as SpinnerViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createSpinnerHolder(parent!!, viewType)
    }

    /**
     * The second parameter is given the view type by onCreateViewHolder, and it is not read here.
     */
    fun createSpinnerHolder(parent: ViewGroup, position: Int): SpinnerViewHolder {
        val root = FrameLayout(parent.context)
        root.addView(CoinSpinner(parent.context), FrameLayout.LayoutParams(56f.toDp(), 56f.toDp(), Gravity.CENTER))
        // Matching the RecyclerView's size in both directions, together with Gravity.CENTER on the
        // child, keeps the spinner centred in the whole list.
        root.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return SpinnerViewHolder(root)
    }

    fun bindSpinnerHolder(holder: SpinnerViewHolder, position: Int) {
        holder.spin()
    }

    override fun getItemCount(): Int = 1

    class SpinnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun spin() {
            val root = itemView as FrameLayout
            // This relies on createSpinnerHolder adding the CoinSpinner as the root's only child,
            // at index 0.
            val spinner = root.getChildAt(0) as CoinSpinner
            spinner.post(SpinTask(spinner))
        }

        class SpinTask(val spinner: CoinSpinner) : Runnable {

            override fun run() {
                spinner.start()
            }
        }
    }

}
