/*
 * Shows a countdown card while waiting for a friend to join a battle. A 45-second Timer ticks once
 * per second, posts each new value to the text view and reports zero to the listener, while the
 * rainbow indicator runs its own animation. The start button and description fade in after seven
 * seconds. A click on the button cancels the countdown before the listener hears of it. Every view
 * is looked up through a per-instance cache.
 */
package ui.battle.gameloader.friend

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vk.quiz.Ids
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverButton
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.CleverTextView
import com.vk.sdk.VKAccessToken
import core.toDp
import models.UserModel
import java.util.Timer
import java.util.TimerTask

class OpponentTimerView : FrameLayout {
	private var timer: java.util.Timer? = null
	private var viewCache: HashMap<Int, View?>? = null

	var listener: TimerListener? = null

	/**
	 * Decremented only on the Timer thread; each tick hands its own copy of the value to the UI
	 * thread.
	 */
	private var secondsLeft = 45

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	init {
		// Fails early if the current token carries no numeric user id
		VKAccessToken.currentToken().userId.toInt()

		// Inflation must come first, because every findCachedView call below relies on the
		// children it adds.
		LayoutInflater.from(context).inflate(R.layout.opponent_timer_view, this)
		(findCachedView(Ids.ViewIds.timer_text) as CleverTextView).text = secondsLeft.toString()

		(findCachedView(Ids.ViewIds.start_button) as CleverButton).setOnClickListener {
			// Stops further ticks before the listener is told to start.
			timer?.cancel()
			listener?.onStartClicked()
		}

		// The button and the description both begin 7000 ms after construction and take 600 ms, so
		// the button finishes its fade at about 7.6 s.
		val initialDelay = 7000L
		val duration = 600L
		val interpolator = DecelerateInterpolator(2F)

		findCachedView(Ids.ViewIds.start_button)?.let {
			it.animate()
					.alpha(1F)
					.translationY(0F)
					.setStartDelay(initialDelay)
					.setListener(object : AnimatorListenerAdapter() {
						// The button is enabled only once its fade-in has finished.
						override fun onAnimationEnd(animation: Animator?) {
							super.onAnimationEnd(animation)
							findCachedView(Ids.ViewIds.start_button)?.let {
								(it as CleverButton).isEnabled = true
							}
						}
					})
					.setDuration(duration)
					.setInterpolator(interpolator)
					.start()
		}

		findCachedView(Ids.ViewIds.description)?.let {
			it.animate()
					.alpha(1F)
					.translationY(0F)
					.setStartDelay(initialDelay)
					.setDuration(duration)
					.setInterpolator(interpolator)
					.start()
		}

		(findCachedView(Ids.ViewIds.avatar) as CleverImage).applyCircleStyle()

		// The countdown starts as soon as the view is built, so callers only set the listener and
		// the opponent.
		startTimer()
	}

	fun startTimer() {
		(findCachedView(Ids.ViewIds.rainbow) as RainbowTimerIndicator).startAnimation()

		timer = Timer()
		timer?.scheduleAtFixedRate(object : TimerTask() {
			override fun run() {
				// Runs on the Timer thread, so UI work is posted to the view. While detached the
				// posts wait until the view is attached again.
				val left = --secondsLeft
				// Starting from 45, the 45th tick, about 45 s in, yields 0 and cancels the timer.
				if (left <= 0) {
					// Ends further ticks and lets the Timer thread finish.
					timer?.cancel()
				}
				post(object : Runnable {
					override fun run() {
						(findCachedView(Ids.ViewIds.timer_text) as CleverTextView?)?.let {
							it.text = left.toString()
						}

						// Checking for exactly zero means onTimeUp fires once, from the same tick
						// that cancelled the timer.
						if (left == 0) {
							listener?.onTimeUp()
						}
					}
				})
			}
		}, 1000L, 1000L)

		val interpolator = DecelerateInterpolator(2F)
		val layout = findCachedView(Ids.ViewIds.main_layout) as LinearLayout
		// The last two children are left out of the staggered entrance. With five children,
		// indices 0 to 2 animate with delays of 0, 100 and 200 ms. With fewer than three children
		// the range is empty.
		for (i in 0..layout.childCount - 3) {
			val view: View? = (findCachedView(Ids.ViewIds.main_layout) as LinearLayout).getChildAt(i)
			view?.let {
				it.alpha = 0F
				it.translationY = 30F.toDp().toFloat()
				it.animate()
						.alpha(1F)
						.translationY(0F)
						.setDuration(500L)
						.setStartDelay(i * 100L)
						.setInterpolator(interpolator)
						.start()
			}
		}
	}

	/**
	 * A null friend leaves the avatar and the description unchanged.
	 */
	fun setOpponent(friend: UserModel?) {
		if (friend == null) {
			return
		}

		(findCachedView(Ids.ViewIds.avatar) as CleverImage).loadWithoutDiskCache(friend.photoMedium)
		(findCachedView(Ids.ViewIds.description) as CleverTextView).text = String.format(context.getString(R.string.waiting_for_opponent_descr), friend.firstName)
	}

	/**
	 * Looks up a view by id once and reuses the result. A missing view is stored as null, which
	 * reads back as not cached, so each later call searches again.
	 */
	fun findCachedView(id: Int): View? {
		if (viewCache == null) {
			viewCache = HashMap()
		}

		var view: View? = viewCache?.get(id)
		if (view == null) {
			view = findViewById(id)
			viewCache?.put(id, view)
		}

		return view
	}

	interface TimerListener {
		fun onStartClicked()
		fun onTimeUp()
	}
}
