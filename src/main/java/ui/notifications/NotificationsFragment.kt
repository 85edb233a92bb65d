/*
 * Shows battle invitations on two pager pages. refreshData loads the incoming and outgoing lists
 * in one async request and builds a RecyclerView adapter for each, and onReadyToLoad hands those
 * adapters to pages 0 and 1. Event 5 from EventDispatcher triggers the same reload. The listener
 * is added in onViewInitialized and removed, with the request cancelled, in onViewCleanup.
 */
package ui.notifications

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import app.net.GetBattleInvitationsRequest
import com.vk.quiz.R
import com.vk.quiz.api.SceneService
import com.vk.quiz.helpers.EventDispatcher
import com.vk.quiz.helpers.EventDispatcher.EventListener
import kit.KitListPagerAdapter
import kit.PagerFragment
import ui.notifications.adapters.EmptyNotificationsAdapter
import ui.notifications.adapters.NotificationsAdapter
import ui.notifications.adapters.NotificationsPagerAdapter

class NotificationsFragment : PagerFragment(),
		EventListener {

	companion object {

		fun register() {
			SceneService.getInstance().addFragmentWithAnimation(NotificationsFragment(), 1)
		}
	}

	private val disposables	= GetBattleInvitationsRequest()
	private var incomingAdapter: RecyclerView.Adapter<*>? = null
	private var outgoingAdapter: RecyclerView.Adapter<*>? = null

	override fun onEvent(what: Int, vararg args: Any) {
		if (what == 5) refreshData()
	}

	override fun onReadyToLoad() {
		// Page 1 gets outgoing and page 0 gets incoming, matching the title order in
		// NotificationsPagerAdapter; an adapter that is still null before the first load is
		// skipped.
		outgoingAdapter?.let { player.setPageAdapter(1, it) }
		incomingAdapter?.let { player.setPageAdapter(0, it) }
		start()
	}

	override fun refreshData() {
		disposables.executeAsync({ (incoming, outgoing) ->
			stopRefresh()
			// An empty incoming list shows the placeholder page. Outgoing needs no such case,
			// because NotificationsAdapter always adds a description row for it.
			incomingAdapter = if (incoming.isEmpty()) {
				EmptyNotificationsAdapter()
			} else {
				NotificationsAdapter(incoming, false)
			}
			outgoingAdapter = NotificationsAdapter(outgoing, true)
			setDataLoaded()
		}, { stopRefresh() })
	}

	override fun createAdapter(): KitListPagerAdapter {
		return NotificationsPagerAdapter()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
	}

	override fun onViewInitialized() {
		EventDispatcher.getInstance().addListener(this, 5)
		this.refreshData()
	}

	override fun onViewCleanup() {
		disposables.cancel()
		EventDispatcher.getInstance().removeListener(this, 5)
	}

	override val title: String get() {
		return getString(R.string.notification_fragment_title)
	}

	override val screenName: String get() {
		return "NotificationsFragment"
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

}
