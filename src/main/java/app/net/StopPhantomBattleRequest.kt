/*
 * Stops a phantom battle for this device's ad id and returns the count in response, or 0 when that
 * value is missing or not numeric.
 */
package app.net

import api.ApiClient
import api.ApiRequest
import com.vk.quiz.helpers.QuizUtils
import org.json.JSONObject

class StopPhantomBattleRequest : ApiRequest<Int>("execute.stopFantomBattle") {
    init {
        addParam("device_id", ApiClient.fetchAdId())
    }

    override fun parse(json: JSONObject): Int = parseCount(json)

    fun parseCount(json: JSONObject): Int {
        QuizUtils.noop("Stop phantom battle: $json")
        return json.optInt("response", 0)
    }
}
