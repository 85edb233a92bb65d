/*
 * Adapter base for the coin shop list: it maps each model in items to one of three row types,
 * inflates the matching holder, and routes row clicks to the subclass. getItemViewType asks the
 * subclass's isDivider and isHeader per position, and onCreateViewHolder turns the type into a
 * divider text row, a bare spacer view or a full gift row. Binding is left to subclasses, which
 * must still implement onBindViewHolder. Every click on a gift row goes back through onRowClick
 * with the tapped view.
 */
package ui.coins

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.quiz.R
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CleverButton
import com.vk.quiz.widgets.CleverImage

/**
 * Coin shop list: item rows, divider rows (a title) and header rows (a gap). A subclass says which
 * model is which, binds the rows and handles the clicks.
 */
abstract class BaseCoinsAdapter(val items: List<Any>, val listener: ItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ItemClickListener {
        fun onExchangeClick(model: Any)
        fun onItemClick(model: Any)
    }

    abstract fun isDivider(model: Any): Boolean

    abstract fun isHeader(model: Any): Boolean

    abstract fun onRowClick(model: Any, position: Int, view: View)

    override fun getItemCount(): Int = items.size

    /**
     * Divider is tested before header, so a model that answers true to both becomes a divider row.
     */
    override fun getItemViewType(position: Int): Int = when {
        isDivider(items[position]) -> TYPE_DIVIDER
        isHeader(items[position]) -> TYPE_HEADER
        else -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_DIVIDER -> TextViewHolder(inflater.inflate(R.layout.coins_adapter_divider, parent, false) as TextView)
            // The header row has no layout file: it is an empty View, full width and 12 dp tall,
            // wrapped in an anonymous holder.
            TYPE_HEADER -> object : RecyclerView.ViewHolder(View(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, QuizUtils.dpToPx(12f))
            }) {}
            else -> GiftViewHolder(inflater.inflate(R.layout.coins_adapter_item, parent, false))
        }
    }

    fun bindItemBackground(position: Int, holder: GiftViewHolder) {
        // The position is not read; every gift row gets the bg_user_default background.
        holder.mainLayout.setBackgroundResource(R.drawable.bg_user_default)
    }

    /**
     * Inner, so the click handler can read the adapter's items and call its onRowClick.
     */
    inner class GiftViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val mainLayout: View = view.findViewById(R.id.main_layout)
        val image: CleverImage = view.findViewById(R.id.image)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val prize: TextView = view.findViewById(R.id.prize)
        val price: TextView = view.findViewById(R.id.price)
        val buttonLayout: View = view.findViewById(R.id.button_layout)
        val exchangeButton: CleverButton = view.findViewById(R.id.exchange_button)

        init {
            // The row and its exchange button share one handler, and onRowClick gets the clicked
            // view so the subclass can tell them apart.
            mainLayout.setOnClickListener(this)
            exchangeButton.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION while the holder is detached or a data change is
            // pending, and indexing items with it would throw.
            if (position == RecyclerView.NO_POSITION) return
            onRowClick(items[position], position, v)
        }
    }

    /**
     * Nested, not inner: it only sets text on the divider's TextView and needs no adapter state.
     */
    class TextViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {
        fun setText(text: String) {
            textView.text = text
        }
    }

    companion object {
        /**
         * The values are private, so only getItemViewType and onCreateViewHolder share them, and
         * they only need to differ.
         */
        private const val TYPE_ITEM = 1
        private const val TYPE_DIVIDER = 2
        private const val TYPE_HEADER = 3
    }
}
