package ui.shop

import android.os.Bundle
import app.net.GetGiftsRequest
import com.vk.quiz.api.SceneService
import com.vk.quiz.fragments.see.pages.shop.ShopAdapter
import com.vk.quiz.helpers.GiftPurchaser
import com.vk.quiz.helpers.QuizUtils
import kit.KitListPagerAdapter
import kit.PagerFragment
import models.CoinGiftModel
import models.CoinRuleModel
import ui.coins.BaseCoinsAdapter
import ui.coins.CoinRuleAdapter
import ui.coins.CoinTabsAdapter

/**
 * Coin shop: page 0 exchanges coins for gifts, page 1 lists the actions that earn coins.
 */
class CoinShopFragment : PagerFragment(), ShopAdapter.OnGiftClickListener, BaseCoinsAdapter.ItemClickListener {

    companion object {

        fun openPage(page: Int) {
            val fragment = CoinShopFragment()
            fragment.arguments = Bundle().also { it.putInt("page", page) }
            SceneService.getInstance().addFragmentWithAnimation(fragment, 1)
        }
    }

    private val loader = GetGiftsRequest()

    private var gifts = ArrayList<CoinGiftModel>()
    private var rules = ArrayList<CoinRuleModel>()

    override fun createAdapter(): KitListPagerAdapter = CoinTabsAdapter()

    override val screenName: String
        get() = "CoinShopFragment"

    override fun onViewInitialized() {
        setCurrentPage(arguments?.getInt("page") ?: 0)
        refreshData()
    }

    override fun onViewCleanup() {
        loader.cancel()
    }

    override fun refreshData() {
        loader.executeAsync({
            stopRefresh()
            gifts = it.first
            rules = it.second
            setDataLoaded()
        }, {
            finishScreen()
        })
    }

    override fun onReadyToLoad() {
        // ShopAdapter shows every row as a gift: it gets the gifts only, not the parser's titled
        // rows (viewType 2) and spacer (viewType 3).
        player.setPageAdapter(0, ShopAdapter(context, gifts.filter { it.viewType == 1 }, this))
        player.setPageAdapter(1, CoinRuleAdapter(rules, this))
    }

    override fun onGiftClick(gift: CoinGiftModel) {
        GiftPurchaser(context).showPurchaseDialog(gift)
    }

    override fun onExchangeClick(model: Any) {
        // The button shows only for a rule whose promo action has a type; it opens the action's link.
        QuizUtils.openUrl(context, (model as CoinRuleModel).promoAction!!.actionData)
    }

    override fun onItemClick(model: Any) {
    }
}
