/*
 * Loads the shop page with func_v 2 and splits what ApiResponseParser.parseShopPage returns into
 * one list of gifts and one list of coin rules.
 */
package app.net

import api.ApiRequest
import com.vk.quiz.api.ApiResponseParser
import models.CoinGiftModel
import models.CoinRuleModel
import org.json.JSONObject

class GetGiftsRequest : ApiRequest<Pair<ArrayList<CoinGiftModel>, ArrayList<CoinRuleModel>>>("execute.getGifts") {
    init {
        addParam("func_v", 2)
    }

    override fun parse(json: JSONObject): Pair<ArrayList<CoinGiftModel>, ArrayList<CoinRuleModel>> = parseGifts(json)

    fun parseGifts(json: JSONObject): Pair<ArrayList<CoinGiftModel>, ArrayList<CoinRuleModel>> {
        val response = json.getJSONObject("response")
        val giftsData = ApiResponseParser.parseShopPage(response)
        val giftList = ArrayList<CoinGiftModel>()
        val coinsList = ArrayList<CoinRuleModel>()
        // Copying into new ArrayLists gives the caller list objects of its own, separate from the
        // ones parseShopPage built.
        giftList.addAll(giftsData.first as List<CoinGiftModel>)
        coinsList.addAll(giftsData.second as List<CoinRuleModel>)
        return Pair(giftList, coinsList)
    }
}
