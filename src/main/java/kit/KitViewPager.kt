/*
 * ViewPager with no page margin, one offscreen page kept on each side and no overscroll effect.
 * Setting a KitPagerAdapter links the adapter back to this pager. The pager also holds the
 * fragment passed to setParentFragment, which KitListPagerAdapter reads to reach a PagerFragment.
 */
package kit

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class KitViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var fragment: KitFragment? = null

    init {
        pageMargin = 0
        offscreenPageLimit = 1
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        // The link is made before super.setAdapter, so the adapter already knows its pager when
        // pages are instantiated.
        if (adapter is KitPagerAdapter) {
            adapter.setPager(this)
        }
        super.setAdapter(adapter)
    }

    private fun getPagerAdapter(): KitPagerAdapter {
        return super.getAdapter() as KitPagerAdapter
    }

    fun getTitle(position: Int): String {
        // A position past the end of the titles returns the literal string "Null" instead of
        // throwing.
        if (position >= getPagerAdapter().getTitles().size) return "Null"
        return getPagerAdapter().getTitles()[position]
    }

    fun setParentFragment(fragment: KitFragment) {
        this.fragment = fragment
    }

    fun getParentFragment(): KitFragment? = fragment

    override fun hasOverlappingRendering(): Boolean {
        return false
    }
}
