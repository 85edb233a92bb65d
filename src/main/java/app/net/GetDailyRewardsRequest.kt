/*
 * Fetches the daily rewards data and hands the whole response object to StrikeData; a missing
 * response throws from getJSONObject.
 */
package app.net

import api.ApiRequest
import models.StrikeData
import org.json.JSONObject

class GetDailyRewardsRequest : ApiRequest<StrikeData>("streamQuiz.getDailyRewardsData") {
    override fun parse(json: JSONObject): StrikeData = parseDailyRewards(json)

    fun parseDailyRewards(json: JSONObject): StrikeData {
        val response = json.getJSONObject("response")
        return StrikeData(response)
    }
}
