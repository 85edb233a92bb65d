package kit

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * Each page is created once per position and reused. destroyItem only detaches it.
 */
abstract class KitPagerAdapter : PagerAdapter() {

    abstract fun getTitles(): Array<String>

    private var pager: KitViewPager? = null
    private val viewCache: MutableList<View> = ArrayList()

    abstract fun createPage(position: Int, context: Context): View

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View
        // The list index equals the position only if positions are first instantiated in ascending
        // order without gaps.
        if (viewCache.size > position) {
            view = viewCache[position]
        } else {
            view = createPage(position, container.context)
            viewCache.add(view)
        }
        container.addView(view)
        return view
    }

    fun getCachedView(position: Int): View? {
        return if (position >= viewCache.size) null else viewCache[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The view stays in viewCache, so the next instantiateItem re-adds the same view.
        container.removeView(`object` as View)
    }

    /**
     * getTitles must have an entry for every position.
     */
    override fun getPageTitle(position: Int): CharSequence? = getTitles()[position]

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    fun setPager(pager: KitViewPager) {
        this.pager = pager
    }

    fun getPager(): KitViewPager? = pager
}
