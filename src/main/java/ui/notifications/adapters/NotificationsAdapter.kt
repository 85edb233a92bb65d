/*
 * Turns a list of BattleGameModel into flat typed rows for a RecyclerView, then creates and binds
 * a matching view for each row type. The items list is built once in init. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all read it, so a row's type picks both the view that is
 * created and the cast used when binding. removeItem is reached from swipe handling: it drops an
 * incoming notification row, sends a cancel request for it and notifies the list.
 */
package ui.notifications.adapters

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import app.net.CancelInvitationRequest
import com.vk.quiz.Live
import com.vk.quiz.R
import core.format
import core.toDp
import kit.KitTextView
import kit.KitTitleSeparator
import models.battle.BattleGameModel
import ui.notifications.view.NotificationView
import ui.notifications.view.OutNotificationView

class NotificationsAdapter(
		models: List<BattleGameModel>,
        private val isOutgoing: Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	companion object {
		private const val TYPE_NOTIFY = 1
		private const val TYPE_COLLOCUTOR = 2
		private const val TYPE_FRIENDS = 3
		private const val TYPE_NOTIFY_OUT = 4
	}

	private val items = ArrayList<AdapterItem>()

	/**
	 * payload holds the BattleGameModel for notification rows and the separator text for
	 * TYPE_FRIENDS, and is null for TYPE_COLLOCUTOR.
	 */
	class AdapterItem(val type: Int, val payload: Any? = null)

	/**
	 * Example: outgoing with two models gives COLLOCUTOR, FRIENDS, NOTIFY_OUT, NOTIFY_OUT (4
	 * rows), and outgoing with none gives only COLLOCUTOR. Incoming with three models gives three
	 * NOTIFY rows; incoming with none gives zero rows.
	 */
	init {
		if (isOutgoing) {
			items.add(AdapterItem(TYPE_COLLOCUTOR))
		}
		if (!models.isEmpty()) {
			if (isOutgoing) items.add(AdapterItem(TYPE_FRIENDS, format(R.string.battle_friends)))
			for (note in models) {
				items.add(if (isOutgoing) AdapterItem(TYPE_NOTIFY_OUT, note) else AdapterItem(TYPE_NOTIFY, note))
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
		return createNotificationViewHolder(parent, type)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		bindNotificationViewHolder(holder as NotificationViewHolder, position)
	}

	override fun getItemCount(): Int {
		return items.size
	}

	fun createNotificationViewHolder(parent: ViewGroup, type: Int): NotificationViewHolder {
		// A type not matched below leaves this blank View in the holder.
		var view: View = View(parent.context)
		when (type) {
			TYPE_COLLOCUTOR -> {
				view = KitTextView(parent.context).apply {
					this.text = format(R.string.notifications_desc)
					this.gravity = Gravity.CENTER
					this.setTextColor(Color.parseColor("#80ffffff"))
					this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
					this.typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
					this.setLayoutParams(RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
					this.setPadding(0, 16f.toDp(), 0, 16f.toDp())
				}
			}
			TYPE_FRIENDS -> {
				view = KitTitleSeparator(parent.context).apply {
					this.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
				}
			}
			TYPE_NOTIFY -> {
				// Unlike the other types, this view gets no layout params here.
				view = NotificationView(parent.context)
			}
			TYPE_NOTIFY_OUT -> {
				view = OutNotificationView(parent.context).apply {
					val lp = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
					// Outgoing cards get a NotificationView.getPaddingLarge() margin on the left
					// and right instead.
					lp.setMargins(NotificationView.getPaddingLarge(), 0, NotificationView.getPaddingLarge(), 0)
					this.layoutParams = lp
				}
			}
		}
		return NotificationViewHolder(view)
	}

	fun bindNotificationViewHolder(holder: NotificationViewHolder, position: Int) {
		val item = items[position]
		when (item.type) {
			// The description row's text is fixed when the view is created, so nothing is bound.
			TYPE_COLLOCUTOR -> {}
			TYPE_FRIENDS -> { // separator
				val separator = holder.itemView as KitTitleSeparator
				separator.setText("${item.payload}")
			}
			TYPE_NOTIFY -> { // notification
				val notification = holder.itemView as NotificationView
				// The payload cast is sound, because init puts a BattleGameModel in every
				// TYPE_NOTIFY and TYPE_NOTIFY_OUT item.
				notification.bind(item.payload as BattleGameModel, isOutgoing)
			}
			TYPE_NOTIFY_OUT -> { // notification
				val notification = holder.itemView as OutNotificationView
				notification.bind(item.payload as BattleGameModel, isOutgoing)
			}
		}
	}

	override fun getItemViewType(position: Int): Int {
		return items[position].type
	}

	private fun getItem(position: Int): AdapterItem {
		return items[position]
	}

	fun removeItem(position: Int) {
		val item = getItem(position)
		// Only TYPE_NOTIFY rows are removed. Description, separator and outgoing rows stay, and no
		// request is sent for them.
		if (item.type == TYPE_NOTIFY) {
			items.removeAt(position)
			val notification = item.payload as BattleGameModel
			val requestId = notification.id
			// The cancel request is fired without callbacks, and the row is dropped locally
			// whatever its result.
			CancelInvitationRequest(requestId).executeAsync()
			// notifyItemRemoved runs at once, so the list and items stay the same length.
			notifyItemRemoved(position)
		}
	}

	class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		/**
		 * Set once, from the item view, only when it is a NotificationView; otherwise it stays
		 * null, and the overlay hooks in NotificationSwipeCallback do nothing for that row.
		 */
		var overlayView: View? = null
			private set

		init {
			if (itemView is NotificationView) {
				overlayView = itemView.getOverlayView()
			}
		}
	}
}
