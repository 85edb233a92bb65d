/*
 * Closes a game on the server by sending the game id, the ad id from ApiClient and func_v 2, then
 * builds a BattleFinishModel from the finish object. When that model parses, the state object is
 * read into a bonus-game model and attached to it. A null finish model is returned as it is, with
 * no bonus data.
 */
package app.net

import api.ApiClient
import api.ApiRequest
import com.vk.quiz.helpers.QuizUtils
import models.battle.BattleBonusGameModel
import models.battle.BattleFinishModel
import org.json.JSONObject

class FinishGameRequest(gameId: Long) : ApiRequest<BattleFinishModel?>("execute.finishGame") {
    init {
        addParam("game_id", gameId)
        addParam("device_id", ApiClient.fetchAdId())
        addParam("func_v", 2)
    }

    override fun parse(json: JSONObject): BattleFinishModel? = parseFinishModel(json)

    fun parseFinishModel(json: JSONObject): BattleFinishModel? {
        val response = json.getJSONObject("response")
        QuizUtils.noop(response.toString())
        val finishModel = BattleFinishModel.CREATOR.parse(response.optJSONObject("finish"))
        if (finishModel != null) {
            val bonus = BattleBonusGameModel()
            bonus.parse(response.optJSONObject("state"))
            finishModel.bonusGame = bonus
        }
        return finishModel
    }
}
