/*
 * Buys a gift by id; the reply counts as success when the response number is above zero.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class PurchaseGiftRequest(giftId: Int) : ApiRequest<Boolean>("streamQuiz.purchaseGift") {
    // A non-positive id falls back to gift 1
    private var giftId: Int = if (giftId > 0) giftId else 1

    init {
        addParam("gift_id", this.giftId)
    }

    override fun parse(json: JSONObject): Boolean = parseSuccess(json)

    fun parseSuccess(json: JSONObject): Boolean = json.optInt("response") > 0
}
