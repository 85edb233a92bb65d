/*
 * Animates a row of circular avatar images that slide from left to right across the full screen
 * width and loop without end. populate works out how many avatars fit across the screen, gives
 * each one a random entry from the data, and starts one infinite animator per image with a
 * staggered delay. The animators are kept in a list so onDetachedFromWindow can cancel them.
 */
package ui.battle.gameloader.random

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CleverImage

class UsersStrip(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Holds every animator started by populate, so that all of them can be stopped when the view
     * detaches.
     */
    private val animators = ArrayList<ValueAnimator>()

    fun populate(data: List<String>, itemSize: Int) {
        val screenWidth = with(Point()) {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(this)
            x
        }
        // Example: a 1080 px wide screen with 90 px items gives 12 avatars, and step = 5000 / (12
        // - 3) = 555 ms, so start delays run from offset up to 11 × 555 + offset.
        val stripCapacity = screenWidth / itemSize


        // The random offset shifts all the delays of this strip, so the three strips do not start
        // in step with each other.
        val offset = QuizUtils.randomInt(0, 500)
        val duration = 5000
        val step = duration / (stripCapacity - 3)
        (0 until stripCapacity)
                .forEach { index ->
                    CleverImage(context)
                            .apply {

                                loadSmallCached(data[QuizUtils.randomInt(0, data.size - 1)])
                                applyCircleStyle()
                                addView(this, FrameLayout.LayoutParams(itemSize, itemSize))
                                // Places the image just off the left edge, so it stays hidden
                                // during its start delay before the animator first moves it.
                                translationX = -itemSize.toFloat()

                                // Each avatar slides across the screen, started with a staggered delay
                                (ValueAnimator.ofFloat(-itemSize.toFloat(), screenWidth.toFloat()))
                                        .apply {
                                            repeatCount = ValueAnimator.INFINITE
                                            repeatMode = ValueAnimator.RESTART
                                            this.duration = duration.toLong()
                                            interpolator = LinearInterpolator()
                                            startDelay = (index * step + offset).toLong()
                                            addUpdateListener {
                                                translationX = it.animatedValue as Float
                                            }
                                            start()
                                            animators.add(this)
                                        }
                            }
                }
    }

    override fun onDetachedFromWindow() {
        // Without this, the infinite animators would keep running and updating the translation of
        // images that are no longer on screen.
        animators.forEach { it.cancel() }
        super.onDetachedFromWindow()
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)


}
