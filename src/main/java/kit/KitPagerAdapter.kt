/*
 * PagerAdapter that creates each page view once through createPage and keeps it in a cache keyed
 * by position, so later lookups and re-instantiation reuse the same view. Titles come from
 * getTitles, indexed by position. The pager reference is set by KitViewPager.setAdapter.
 */
package kit

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

abstract class KitPagerAdapter : PagerAdapter() {

    abstract fun getTitles(): Array<String>

    private var pager: KitViewPager? = null
    private val viewCache: MutableMap<Int, View> = HashMap()

    abstract fun createPage(position: Int, context: Context): View

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Cached by position: the pager may instantiate the current page before the ones to its left.
        val view = viewCache.getOrPut(position) { createPage(position, container.context) }
        container.addView(view)
        return view
    }

    fun getCachedView(position: Int): View? {
        return viewCache[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The view stays in viewCache, so a later instantiateItem for this position adds the same
        // view back instead of building a new one.
        container.removeView(`object` as View)
    }

    override fun getPageTitle(position: Int): CharSequence? = getTitles()[position]

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    fun setPager(pager: KitViewPager) {
        this.pager = pager
    }

    fun getPager(): KitViewPager? = pager
}
