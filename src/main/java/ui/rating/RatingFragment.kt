/*
 * Shows the rating screen as a pager fragment. When its view is initialized it loads users with
 * GetRatingRequest in the background, stores the result's first component and marks data as
 * loaded. A failed load closes the screen, and view cleanup cancels the pending request.
 */
package ui.rating

import app.net.GetRatingRequest
import com.vk.quiz.R
import com.vk.quiz.api.SceneService
import kit.KitListPagerAdapter
import kit.PagerFragment
import models.UserModel
import ui.rating.adapter.RatingAdapter
import ui.rating.adapter.RatingPagerAdapter

class RatingFragment : PagerFragment() {

    companion object {

        fun open() {
            SceneService.getInstance().addFragmentWithAnimation(RatingFragment(), 1)
        }
    }

    override fun createAdapter(): KitListPagerAdapter = RatingPagerAdapter()

    override val title get() = getString(R.string.raiting)

    override val screenName get() = "RatingFragment"

    override fun onReadyToLoad() {
        // RatingAdapter builds its rows once from the list it receives, so users must already hold
        // the loaded list at this point.
        player.setPageAdapter(0, RatingAdapter(users))
    }
    private val loader = GetRatingRequest()


    private var users = ArrayList<UserModel>()

    override fun onViewInitialized() {
        refreshData()
    }

    override fun onViewCleanup() {
        loader.cancel()
    }

    override fun refreshData() {
        loader.executeAsync({
            stopRefresh()

            users = it.first

            setDataLoaded()
        }, {
            finishScreen()
        })
    }
}
