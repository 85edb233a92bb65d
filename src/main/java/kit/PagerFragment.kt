/*
 * Hosts a pager with its indicator above it and periodically redraws the pages. createContentView
 * puts the indicator and a KitViewPager in a vertical layout inside a root FrameLayout, and
 * subclasses can add overlays through addToRoot. Subclasses supply the adapter, plus hooks for
 * page selection and for the first pass after layout. After start() marks the fragment visible,
 * each resume schedules one delayed notifyDataSetChanged on Live, and each pause cancels it.
 */
package kit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.helpers.QuizUtils

abstract class PagerFragment : KitFragment() {

    abstract fun refreshData()

    abstract fun createAdapter() : KitListPagerAdapter

    /**
     * The adapter is created once, when the fragment is constructed, not on each call to
     * createContentView.
     */
    val player : KitListPagerAdapter = createAdapter()
    private var refreshTask : Runnable? = null
    private var visible = false

    /**
     * These are set only in createContentView. addToRoot, setCurrentPage and animateIndicator
     * throw UninitializedPropertyAccessException if they are called before it.
     */
    private lateinit var rootLayout: FrameLayout
    private lateinit var indicator: KitPagerIndicator
    private lateinit var pager: KitViewPager

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        rootLayout = FrameLayout(context)

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL

        indicator = KitPagerIndicator(context!!)
        // The indicator starts hidden with no background; animateIndicator fades the divider in and out.
        indicator.background = null

        layout.addView(indicator, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        pager = KitViewPager(context!!)
        pager.setParentFragment(this)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                this@PagerFragment.onPageSelected(position)
            }
        })
        pager.adapter = player
        // The limit equals the page count, so every page stays alive. With 3 pages the limit is 3,
        // and no page is destroyed while swiping.
        pager.offscreenPageLimit = player.count
        layout.addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        indicator.bindPager(pager)

        rootLayout.addView(layout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // The hook runs on a later message-loop turn, after this view has been returned and
        // attached.
        rootLayout.post { onLayoutPosted() }

        return rootLayout
    }

    fun addToRoot(view: View, params: FrameLayout.LayoutParams) {
        rootLayout.addView(view, params)
    }

    fun setCurrentPage(page: Int) {
        pager.currentItem = page
    }

    fun start() {
        visible = true
        scheduleRefresh()
    }

    // Redraws the pages once after a random delay of 1 to 4 seconds
    private fun scheduleRefresh() {
        // onResume also calls this, but nothing is scheduled until start() has set visible.
        if (!visible) return
        // Any pending task is cancelled first, so at most one refresh is queued on Live.
        if (refreshTask != null) {
            Live.removeCallbacks(refreshTask!!)
            refreshTask = null
        }
        refreshTask = object : Runnable {
            override fun run() {
                player.notifyDataSetChanged()
            }
        }
        Live.postDelayed(refreshTask!!, QuizUtils.randomInt(1000, 4000).toLong())
    }

    override fun onResume() {
        super.onResume()
        scheduleRefresh()
    }

    override fun onPause() {
        if (refreshTask != null) {
            Live.removeCallbacks(refreshTask!!)
            refreshTask = null
        }
        super.onPause()
    }

    open fun onPageSelected(position : Int) {}

    open fun onLayoutPosted() {}

    /**
     * A non-null background serves as the shown state, so repeated calls with the same flag do
     * nothing. A show request made while a fade-out is still running is also ignored, because the
     * background is cleared only when that fade-out ends.
     */
    fun animateIndicator(show: Boolean) {
        if (indicator.background != null && show) return
        if (indicator.background == null && !show) return

        val anim: ObjectAnimator

        if (show) {
            indicator.setBackgroundResource(R.drawable.bg_bottom_divider_transparent)
            // This fades the drawable's alpha from 0 to 255 over 240 ms.
            anim = ObjectAnimator.ofInt(indicator.background, "alpha", 0, 255)
        } else {
            anim = ObjectAnimator.ofInt(indicator.background, "alpha", 255, 0)
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Clearing the background returns the indicator to its hidden state, which
                    // lets the next show call pass the early-return check.
                    indicator.background = null
                }
            })
        }

        anim.duration = 240
        anim.start()
    }

    fun stopRefresh(position : Int = -1) {
        // The position, −1 by default, is passed to the adapter unchanged.
        player.stopRefresh(position)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
