/*
 * Builds each pager page as a vertical RecyclerView, wrapped in a SwipeRefreshLayout unless
 * hasSwipeRefresh returns false. A subclass fills each recycler in setupRecycler and can later
 * swap its adapter through setPageAdapter; that lookup goes through the KitPagerAdapter page
 * cache, so it only reaches pages that have already been created. When the pager's parent fragment
 * is a PagerFragment, a pull to refresh calls its refreshData and scrolling drives its indicator,
 * and stopRefresh ends the spinner afterwards.
 */
package kit

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.vk.quiz.R
import core.toDp

/**
 * Simple adapter that contains simple RecyclerView based pages.
 */
abstract class KitListPagerAdapter : KitPagerAdapter() {

    override fun createPage(position: Int, context: Context): View {
        // Create a parent layout. Swipe to refresh
        val layout = SwipeRefreshLayout(context)
        layout.setColorSchemeResources(R.color.colorAccent)
        // A pull-to-refresh only reaches the parent if it is a PagerFragment. Otherwise the
        // spinner keeps showing until stopRefresh.
        layout.setOnRefreshListener {
            val fragment = getPager()?.getParentFragment()
            if (fragment is PagerFragment) {
                fragment.refreshData()
            }
        }

        // Recycler view
        val recycler = RecyclerView(context)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.overScrollMode = View.OVER_SCROLL_NEVER
        // The recycler holds this adapter until setupRecycler or setPageAdapter sets another one.
        recycler.adapter = CoinSpinnerAdapter()
        setupRecycler(recycler, position)
        // Checked once, when the page is created. A parent that becomes a PagerFragment later
        // never gets the scroll listener on this page.
        if (getPager()?.getParentFragment() is PagerFragment) {
            recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Running sum of vertical scroll deltas for this page. The indicator flag is true
                // while the sum exceeds 1 dp, so a scroll of dy +30 then -30 returns it to 0 and
                // reports false.
                private var scrolled: Int = 0

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    scrolled += dy
                    val fragment = getPager()?.getParentFragment()
                    (fragment as PagerFragment).animateIndicator(scrolled > 1f.toDp())
                }
            })
        }
        // Without swipe refresh the recycler itself is the page. getRecyclerView and stopRefresh
        // handle both page shapes.
        if (!hasSwipeRefresh()) return recycler

        // Add recycler to parent layoyt
        layout.addView(recycler, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        return layout
    }

    open fun hasSwipeRefresh(): Boolean = true

    abstract fun setupRecycler(recycler: RecyclerView, tabPosition: Int)

    fun setPageAdapter(tabPosition: Int, adapter: RecyclerView.Adapter<*>) {
        val recycler = getRecyclerView(tabPosition)
        recycler?.adapter = adapter
    }

    fun stopRefresh(tabPosition: Int) {
        // A negative tabPosition means every page: each index from 0 to count - 1 is stopped in
        // turn. Pages that are not yet created, or that have no SwipeRefreshLayout, are skipped.
        if (tabPosition > -1) {
            val view = getCachedView(tabPosition)
            if (view != null && view is SwipeRefreshLayout) {
                (view).isRefreshing = false
            }
        } else {
            for (i in 0 until count) {
                stopRefresh(i)
            }
        }
    }

    /**
     * Returns the first RecyclerView child when the cached page is the SwipeRefreshLayout wrapper,
     * or the page itself when it is a bare recycler. Returns null for a page that has not been
     * created.
     */
    private fun getRecyclerView(tabPosition: Int): RecyclerView? {
        val view = getCachedView(tabPosition)
        if (view != null) {
            if (view is SwipeRefreshLayout) {
                var i = 0
                val count = (view).childCount
                while (i < count) {
                    if ((view).getChildAt(i) is RecyclerView) {
                        return (view).getChildAt(i) as RecyclerView
                    }
                    i++
                }
            } else if (view is RecyclerView) {
                return view
            }
        }
        return null
    }
}
