package kit

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import core.toAlpha
import core.toDp

/**
 * A pager indicator for ViewPager specifically
 */
class KitPagerIndicator @JvmOverloads constructor (context: Context, attr: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout (context, attr, defStyleAttr) {

	init {
		orientation = LinearLayout.HORIZONTAL
		setPadding(PADDING, 0, PADDING, 0)
	}

	private var boundPager: ViewPager? = null
	private var pageListener: ViewPager.OnPageChangeListener? = null

	/**
	 * Binds a pager to this indicator
	 */
	fun bindPager (viewPager: KitViewPager) {

		// Clears existing tabs and the earlier pager's listener so that repeated binds don't stack them.
		removeAllViews()
		pageListener?.let { boundPager?.removeOnPageChangeListener(it) }

		// Hide if there's the only item that can be displayed
		if (viewPager.adapter!!.count <= 1) {
			visibility = View.GONE
			return
		}

		visibility = View.VISIBLE

		for (i in 0 until viewPager.adapter!!.count) {

			val tabView = createTab(viewPager.getTitle(i))

			tabView.setOnClickListener {
				// Tapping a tab scrolls the pager to that page with animation.
				viewPager.setCurrentItem(i, true)
			}

			addView (tabView, createTabParams())
		}

		// Set listener to update it on scroll
		val listener = object : ViewPager.OnPageChangeListener {
			// Cross-fades the highlight between tab position and tab position + 1, the tab being
			// scrolled toward; every other tab is cleared, so a jump such as opening on page 1 leaves
			// no stale highlight. At position 0, offset 0.25: tab 0 gets 192 and tab 1 gets 64.
			override fun onPageScrolled (position: Int, positionOffset: Float, positionOffsetPixels: Int) {

				for (i in 0 until childCount) {
					(getChildAt (i) as TabView).setBackgroundAlpha (when (i) {
						position     -> 1f - positionOffset
						position + 1 -> positionOffset
						else         -> 0f
					})
				}
			}

			override fun onPageSelected (position: Int) {}
			override fun onPageScrollStateChanged (state: Int) {}
		}
		viewPager.addOnPageChangeListener(listener)
		pageListener = listener
		boundPager = viewPager
	}

	/**
	 * Declaring no overlapping content lets alpha changes skip an offscreen layer.
	 */
	override fun hasOverlappingRendering () = false

	override fun onMeasure (widthMeasureSpec: Int, heightMeasureSpec: Int) {
		var w = View.MeasureSpec.getSize(widthMeasureSpec)
		// Width follows the parent; height is always 56 dp, whatever the parent asks.
		var h = 56f.toDp()
		super.onMeasure(
			View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
		)
	}

	private fun createTabParams (): LayoutParams {
		// -1 is MATCH_PARENT; equal weights of 1 share the row evenly among tabs.
		return LinearLayout.LayoutParams (-1, -1, 1f).also {
			it.gravity     = Gravity.CENTER
			// Container padding plus margin gives 12 dp at each edge and 6 + 6 = 12 dp between
			// tabs.
			it.leftMargin  = PADDING
			it.rightMargin = PADDING
		}
	}

	private fun createTab (label: String) = TabView(context).also { it.setLabel(label) }

	/**
	 * A tab
	 */
	private class TabView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout (context, attrs, defStyle) {

		private val textView = KitTextView (context).apply {
			gravity = Gravity.CENTER
			typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
			setTextColor      (0xFFFFFFFF.toInt())
			setTextSize       (TypedValue.COMPLEX_UNIT_SP, 14f)
			// Only this inner background fades; the frame keeps its stroke drawn at all times.
			setBackgroundResource (R.drawable.background_button_color_white)
		}

		init {
			setBackgroundResource(R.drawable.transparent_button_stroke)
			addView(textView, LayoutParams(-1, -1))
		}

		override fun hasOverlappingRendering () = false

		fun setBackgroundAlpha (alpha: Float) {
			textView.background.alpha = alpha.toAlpha()
		}

		fun setLabel (label: String) {
			textView.text = label.toUpperCase()
		}

		override fun onMeasure (widthMeasureSpec: Int, heightMeasureSpec: Int) {
			var w = View.MeasureSpec.getSize(widthMeasureSpec)
			// Fixed at 38 dp, inside the 56 dp indicator bar.
			var h = 38f.toDp()
			super.onMeasure(
				View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
			)
		}
	}

	companion object {

		/**
		 * Computed once, on first use of the companion.
		 */
		private val PADDING: Int = 6f.toDp()
	}
}
