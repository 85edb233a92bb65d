/*
 * Shows one player's round avatar with a points label beneath it, surrounded by five emoji images
 * that fly outward from the centre and fade. setEmojiUrl loads one image into every FloatingEmoji
 * and queues a burst on each. Each FloatingEmoji keeps its own pending counter and chains its
 * flights through the animation end callback until the counter reaches zero. Flight targets are
 * computed lazily from the measured container width and then cached.
 */
package ui.battle.questions.nextquestion

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.CleverTextView
import core.scale
import core.toDp
import models.UserModel

internal class EmojiView @JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {
    val avatar: CleverImage = CleverImage(context)
    val points: CleverTextView = CleverTextView(context)
    private val floatingEmojis = ArrayList<FloatingEmoji>()

    init {
        // Five emojis sit at angles 0, 72, 144, 216 and 288 degrees, spread evenly around the
        // circle; they are added before the avatar and points, so FrameLayout draws those two on
        // top.
        for(i in 0..5 - 1){
            val image = CleverImage(context)
            val size = 26f.toDp().scale(36f.toDp())
            addView(image, FrameLayout.LayoutParams(size, size))
            floatingEmojis.add(FloatingEmoji(i * 72, image, this))
        }

        avatar.applyCircleStyle()
        avatar.setBackgroundResource(R.drawable.circle_white)

        points.setTextColor(0xffffffff.toInt())
        points.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        points.setTypeface(Live.getTypeface(Live.FontType.TYPE_EXTRABOLD))

        var lp = FrameLayout.LayoutParams(48f.toDp(), 48f.toDp())
        lp.gravity = Gravity.CENTER
        addView(avatar, lp)
        lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = 52f.toDp()
        lp.gravity = Gravity.CENTER
        addView(points, lp)

    }

    fun bindUser(user: UserModel?, points: Int){
        avatar.loadSmallCached(user?.photoMedium)
        this.points.text = points.toString()
    }

    // Drives one emoji image: pending counts the flights still owed, and animating keeps a second
    // chain from starting while one runs.
    private class FloatingEmoji internal constructor(private val angle: Int, val emoji: CleverImage, private val view: ViewGroup) {
        var pending: Int = 0
        private var animating: Boolean = false
        private var targetX = -1f
        private var targetY = -1f

        fun loadUrl(url: String){
            emoji.loadSmallCached(url)
        }

        /**
         * Bursts are capped: from idle the first call adds two flights and later calls add one
         * each, and calls are ignored once pending passes 4. So pending goes 0, 2, 3, 4, 5 and
         * then stays there; a chain starts only when none is running.
         */
        @Synchronized fun queueAnimation(){
            if(pending > 4)
                return

            pending += if(pending == 0) 2 else 1
            if(!animating)
                startAnimation()
        }

        /**
         * Runs one flight and, through the end listener, the next, decrementing pending each time;
         * at zero it clears animating so queueAnimation can start a new chain.
         */
        fun startAnimation() {
            if(pending == 0){
                animating = false
                return
            }

            animating = true

            computeTarget()

            // Resets to the centre before every flight: half the container width minus half the
            // emoji width, used for both axes.
            val absStartPoint = view.measuredWidth / 2 - emoji.layoutParams.width / 2
            emoji.translationX = absStartPoint.toFloat()
            emoji.translationY = absStartPoint.toFloat()
            emoji.alpha = 1f
            val rotation = emoji.rotation


            val animDuration = 700.scale(1200).toLong()

            emoji.animate().translationY(targetY)
                    .translationX(targetX)
                    .rotation((-20f).scale(20f))
                    .setStartDelay(0.scale(200).toLong())
                    .setDuration(animDuration)
                    .setInterpolator(DecelerateInterpolator())
                    .setListener(object: AnimatorListenerAdapter(){
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            pending--
                            startAnimation()
                        }
                    })
                    .start()

            // Fades from opaque to clear with the same duration as the flight but no start delay,
            // accelerating so the emoji stays mostly visible early in the trip.
            val va = ValueAnimator.ofFloat(1f, 0f)
            va.addUpdateListener { va ->
                val value = va.getAnimatedValue() as Float
                emoji.setAlpha(value)
            }
            va.interpolator = AccelerateInterpolator(4f)
            va.duration = animDuration
            va.start()
        }

        // Point on the container's edge circle at this emoji's angle, computed once the container is measured
        internal fun computeTarget(){
            // -1 marks a target not yet computed; a negative result is computed again on the next
            // flight. With a 200 px container and a 30 px emoji, angle 0 becomes 180 degrees,
            // giving targetX = -85 + 85 = 0 and targetY = -15 + 85 = 70.
            if(targetX < 0 || targetY < 0) {
                val radius = view.measuredWidth / 2
                val angle = Math.toRadians(angle.toDouble()) + 1.0 * Math.PI

                targetX = ((radius - emoji.layoutParams.width / 2) * Math.cos(angle) - emoji.layoutParams.height / 2 * Math.sin(angle)).toFloat() + view.measuredWidth / 2f - emoji.layoutParams.width / 2
                targetY = ((radius - emoji.layoutParams.width / 2) * Math.sin(angle) + emoji.layoutParams.height / 2 * Math.cos(angle)).toFloat() + view.measuredWidth / 2f - emoji.layoutParams.height / 2
            }
        }
    }

    // Loads the same image into all five emojis and queues a burst on each, so repeated calls
    // lengthen the running bursts up to the cap.
    internal fun setEmojiUrl(url: String)
    {
        for(emoji in floatingEmojis){
            emoji.loadUrl(url)
            emoji.queueAnimation()
        }
    }
}
