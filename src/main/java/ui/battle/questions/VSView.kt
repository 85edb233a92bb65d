/*
 * Shows the "versus" screen of a battle: two player panels, a prize line and a central label, with
 * the waiting_for_handshake layout inflated into this FrameLayout. Each constructor inflates the
 * layout, rounds both avatars and starts a set of one-shot entry animations plus an endless pulse
 * on the label. The pulse animator is the only state kept; window attach and detach start and stop
 * it. Callers then fill in the players, the prize and optional styling through the setters, in any
 * order.
 */
package ui.battle.questions

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.CleverTextView
import com.vk.quiz.widgets.SquareFrameLayout
import core.toDp
import models.CoinGiftModel
import models.UserModel

/**
 * Every child lookup is by id with a safe call, so an id missing from the layout is skipped
 * silently instead of throwing.
 */
class VSView : FrameLayout {

    /**
     * Held so the endless pulse can be cancelled on detach and restarted on reattach; it stays
     * null if the layout has no vs view.
     */
    private var pulseAnimator: ObjectAnimator? = null

    /**
     * All three constructors run the same setup; a change to the animations must be copied into
     * each of them or the view will behave differently depending on how it was created.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.waiting_for_handshake, this)
        (findViewById<CleverImage>(R.id.my_avatar))?.applyCircleStyle()
        (findViewById<CleverImage>(R.id.opponent_avatar))?.applyCircleStyle()

        // анимация
        val w = with(getContext() as Activity) { windowManager.defaultDisplay.run { val point = Point(); getSize(point); point }.x }
        // One OvershootInterpolator with tension 1.5 is shared by every entry animation, so each
        // target briefly goes past its end value before settling.
        OvershootInterpolator(1.5f).let { interpolator ->
            // анимация появления
            findViewById<LinearLayout>(R.id.my_layout)?.let { view ->
                view.translationX = -w.toFloat()
                // Starting at minus the screen width puts the panel fully off the left edge; for a
                // 1080 px screen it slides from -1080 to 0 in 500 ms.
                view.animate()
                    .translationX(0f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
            }

            // анимация появления
            findViewById<LinearLayout>(R.id.opponent_layout)?.let { view ->
                view.translationX = w.toFloat()
                // Mirror of the left panel, starting at plus the screen width, so both panels
                // arrive in the centre at the same moment.
                view.animate()
                    .translationX(0f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
            }

            // анимация появления
            findViewById<LinearLayout>(R.id.bottom_layout)?.let { view ->
                view.translationY = 72f.toDp().toFloat()
                // The bottom row starts 72f.toDp() below its place and rises into view during the
                // same 500 ms as the panels.
                view.animate()
                    .translationY(0f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
            }

            // анимация появления
            findViewById<CleverTextView>(R.id.vs)?.let { view ->
                view.scaleX = 6f
                // At six times its size and with alpha 0, the label begins as a large, invisible
                // element.
                view.scaleY = 6f
                view.alpha = 0f
                // Zooms from 6x to 1x while fading in, finishing at 500 ms, which is exactly when
                // the pulse's start delay runs out.
                view.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
                // ObjectAnimator looks up a setScale(float) setter on the target by the property
                // name "scale", so the view's class must provide it. With REVERSE and INFINITE the
                // label goes 1 to 0.85 and back, a full cycle taking 1000 ms, until cancelled.
                pulseAnimator = ObjectAnimator.ofFloat(view, "scale", 1f, 0.85f).apply {
                    duration = 500
                    repeatCount = ObjectAnimator.INFINITE
                    startDelay = 500
                    repeatMode = ObjectAnimator.REVERSE
                    setInterpolator(LinearInterpolator())
                    start()
                }
            }

            // анимация исчезновения
            findViewById<SquareFrameLayout>(R.id.round)?.let { view ->
                view.animate()
                    .scaleX(2f)
                    .scaleY(2f)
                    .alpha(0f)
                    .setDuration(800)
                    .setInterpolator(interpolator)
                    .start()
            }
        }
    }

    /**
     * Constructor used when the view is inflated from XML; its setup matches the single-argument
     * constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Inflating with this as the root attaches the layout's children to this FrameLayout, so
        // findViewById below searches them.
        LayoutInflater.from(context).inflate(R.layout.waiting_for_handshake, this)
        (findViewById<CleverImage>(R.id.my_avatar))?.applyCircleStyle()
        (findViewById<CleverImage>(R.id.opponent_avatar))?.applyCircleStyle()

        // анимация
        val w = with(getContext() as Activity) { windowManager.defaultDisplay.run { val point = Point(); getSize(point); point }.x }
        // The context cast above must succeed, so the view may only be created with an Activity as
        // its context.
        OvershootInterpolator(1.5f).let { interpolator ->
            // анимация появления
            findViewById<LinearLayout>(R.id.my_layout)?.let { view ->
                view.translationX = -w.toFloat()
                view.animate()
                    .translationX(0f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
            }

            // анимация появления
            findViewById<LinearLayout>(R.id.opponent_layout)?.let { view ->
                view.translationX = w.toFloat()
                view.animate()
                    .translationX(0f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
            }

            // анимация появления
            findViewById<LinearLayout>(R.id.bottom_layout)?.let { view ->
                view.translationY = 72f.toDp().toFloat()
                view.animate()
                    .translationY(0f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
            }

            // анимация появления
            findViewById<CleverTextView>(R.id.vs)?.let { view ->
                view.scaleX = 6f
                view.scaleY = 6f
                view.alpha = 0f
                view.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
                pulseAnimator = ObjectAnimator.ofFloat(view, "scale", 1f, 0.85f).apply {
                    duration = 500
                    repeatCount = ObjectAnimator.INFINITE
                    startDelay = 500
                    repeatMode = ObjectAnimator.REVERSE
                    setInterpolator(LinearInterpolator())
                    start()
                }
            }

            // анимация исчезновения
            findViewById<SquareFrameLayout>(R.id.round)?.let { view ->
                view.animate()
                    .scaleX(2f)
                    .scaleY(2f)
                    .alpha(0f)
                    .setDuration(800)
                    .setInterpolator(interpolator)
                    .start()
            }
        }
    }

    /**
     * Constructor with a default style attribute; the body repeats the same inflation and
     * animation sequence.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.waiting_for_handshake, this)
        (findViewById<CleverImage>(R.id.my_avatar))?.applyCircleStyle()
        (findViewById<CleverImage>(R.id.opponent_avatar))?.applyCircleStyle()

        // анимация
        val w = with(getContext() as Activity) { windowManager.defaultDisplay.run { val point = Point(); getSize(point); point }.x }
        OvershootInterpolator(1.5f).let { interpolator ->
            // анимация появления
            findViewById<LinearLayout>(R.id.my_layout)?.let { view ->
                view.translationX = -w.toFloat()
                view.animate()
                    .translationX(0f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
            }

            // анимация появления
            findViewById<LinearLayout>(R.id.opponent_layout)?.let { view ->
                view.translationX = w.toFloat()
                view.animate()
                    .translationX(0f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
            }

            // анимация появления
            findViewById<LinearLayout>(R.id.bottom_layout)?.let { view ->
                view.translationY = 72f.toDp().toFloat()
                view.animate()
                    .translationY(0f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
            }

            // анимация появления
            findViewById<CleverTextView>(R.id.vs)?.let { view ->
                view.scaleX = 6f
                view.scaleY = 6f
                view.alpha = 0f
                view.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(500)
                    .setInterpolator(interpolator)
                    .start()
                pulseAnimator = ObjectAnimator.ofFloat(view, "scale", 1f, 0.85f).apply {
                    duration = 500
                    repeatCount = ObjectAnimator.INFINITE
                    startDelay = 500
                    repeatMode = ObjectAnimator.REVERSE
                    setInterpolator(LinearInterpolator())
                    start()
                }
            }

            // анимация исчезновения
            findViewById<SquareFrameLayout>(R.id.round)?.let { view ->
                view.animate()
                    .scaleX(2f)
                    .scaleY(2f)
                    .alpha(0f)
                    .setDuration(800)
                    .setInterpolator(interpolator)
                    .start()
            }
        }
    }

    /**
     * The pulse was already started in the constructor. isStarted is false after cancel, so only a
     * view detached earlier gets its pulse started again here.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        pulseAnimator?.let { if (!it.isStarted) it.start() }
    }

    /**
     * Cancelling before super stops the endless animator from running on, and keeping a reference
     * to the view, once it leaves the window.
     */
    override fun onDetachedFromWindow() {
        pulseAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Only the background of background_view is replaced with a drawable resource; the other
     * children keep their look.
     */
    fun setSuperGame(coinGiftModel: CoinGiftModel) {
        findViewById<FrameLayout>(R.id.background_view)?.setBackgroundResource(R.drawable.gradient_red_vertical2)
    }

    /**
     * The name comes from UserModel.combineNameShort and the avatar from photoBig through
     * loadSmallCached; calling again simply overwrites both.
     */
    fun setMe(me: UserModel) {
        (findViewById<CleverTextView>(R.id.my_name))?.text = UserModel.combineNameShort(me)
        (findViewById<CleverImage>(R.id.my_avatar))?.loadSmallCached(me.photoBig)
    }

    /**
     * Same as setMe but for the opponent's name and avatar views.
     */
    fun setOpponent(opponent: UserModel) {
        (findViewById<CleverTextView>(R.id.opponent_name))?.text = UserModel.combineNameShort(opponent)
        (findViewById<CleverImage>(R.id.opponent_avatar))?.loadSmallCached(opponent.photoBig)
    }

    /**
     * A zero prize hides both the amount and the for_victory label; any other value is shown with
     * a plus sign, so 50 becomes "+50".
     */
    fun setPrize(prize: Int) {
        if (prize == 0) {
            (findViewById<CleverTextView>(R.id.prize_text))?.visibility = View.GONE
            (findViewById<CleverTextView>(R.id.for_victory))?.visibility = View.GONE
        } else {
            (findViewById<CleverTextView>(R.id.prize_text))?.text = "+$prize"
        }
    }

    /**
     * GONE also removes the row from layout, so the rest of the screen lays out as if it were not
     * there; its entry animation may still run, unseen.
     */
    fun hideBottomLayout() {
        (findViewById<LinearLayout>(R.id.bottom_layout))?.visibility = View.GONE
    }
}
