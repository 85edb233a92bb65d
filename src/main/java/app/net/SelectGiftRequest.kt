/*
 * Selects a gift by id; the reply counts as success when the response number is above zero.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class SelectGiftRequest(giftId: Long) : ApiRequest<Boolean>("streamQuiz.anytimeSelectGift") {
    init {
        addParam("gift_id", giftId)
    }

    override fun parse(json: JSONObject): Boolean = parseSuccess(json)

    fun parseSuccess(json: JSONObject): Boolean = json.optInt("response", 0) > 0
}
