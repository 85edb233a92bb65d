/*
 * Fills BaseCoinsAdapter rows with CoinRuleModel data: divider and header checks use each model's
 * viewType, gift rows get title, text, prize, an image looked up by rule id and an optional action
 * button, and text rows get the title. Clicks go to the exchange or item callback, picked by the
 * clicked view's id.
 */
package ui.coins

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.vk.quiz.R
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CleverButton
import models.CoinRuleModel
import java.util.Locale

/**
 * Every item must be a CoinRuleModel; each cast throws ClassCastException otherwise.
 */
class CoinRuleAdapter(data: List<Any>, listener: BaseCoinsAdapter.ItemClickListener) : BaseCoinsAdapter(data, listener) {
    override fun isDivider(model: Any): Boolean {
        return (model as CoinRuleModel).viewType == CoinRuleModel.TYPE_DIVIDER
    }

    override fun isHeader(model: Any): Boolean {
        return (model as CoinRuleModel).viewType == CoinRuleModel.TYPE_HEADER
    }

    override fun onRowClick(model: Any, position: Int, view: View) {
        // The model is looked up again by position and shadows the parameter.
        val model = items[position] as CoinRuleModel
        when (view.id) {
            R.id.exchange_button -> listener.onExchangeClick(model)
            R.id.main_layout -> listener.onItemClick(model)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = items[position] as CoinRuleModel
        when (holder) {
            is BaseCoinsAdapter.GiftViewHolder -> {
                val itemHolder = holder as BaseCoinsAdapter.GiftViewHolder
                bindItemBackground(position, itemHolder)
                itemHolder.prize.visibility = View.VISIBLE
                itemHolder.title.text = model.listTitle
                itemHolder.subtitle.text = model.listText
                // A prize of 50 shows as "+ 50".
                itemHolder.prize.text = String.format("+ %d", model.prize)
                itemHolder.image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                itemHolder.image.setPadding(padding, padding, padding, padding)
                // Locale.US keeps the id in ASCII digits in the image address.
                itemHolder.image.loadImage(String.format(Locale.US, "https://static.example/images/stream_quiz/actions/%d.png", model.id))

                // The button shows only when a promo action with an action type exists; the price
                // is then hidden, and a highlighted action gets the transparent fill while others
                // get yellow.
                if (model.promoAction != null && model.promoAction!!.actionType != null) {
                    itemHolder.buttonLayout.visibility = View.VISIBLE
                    itemHolder.price.visibility = View.GONE
                    itemHolder.exchangeButton.text = model.promoAction!!.buttonText
                    itemHolder.exchangeButton.setFill(if (model.promoAction!!.isButtonHighlight) CleverButton.Fill.Transparent else CleverButton.Fill.Yellow)
                } else {
                    itemHolder.buttonLayout.visibility = View.GONE
                }
            }

            is BaseCoinsAdapter.TextViewHolder -> {
                val textHolder = holder as BaseCoinsAdapter.TextViewHolder
                textHolder.setText(model.listTitle!!)
            }
        }
    }

    companion object {

        /**
         * The 8dp image padding is converted to pixels once and shared by all rows.
         */
        private val padding = QuizUtils.dpToPx(8f)
    }

}
