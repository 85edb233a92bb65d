/*
 * Starts a game with its id, the realtime flag and the ad id, then builds a BattleGameStatusModel
 * from the response. The random flag is not sent to the server. It is only copied onto the model,
 * which is then put into QuizGameInfoFactory and returned, so the factory and the caller share the
 * same object.
 */
package app.net

import api.ApiClient
import api.ApiRequest
import com.vk.quiz.api.GiftManager.QuizGameInfoFactory
import com.vk.quiz.helpers.QuizUtils
import models.battle.BattleGameStatusModel
import org.json.JSONObject

class StartGameRequest(
    gameId: Long,
    isRealtime: Boolean,
    private val random: Boolean
) : ApiRequest<BattleGameStatusModel>("streamQuiz.anytimeStartGame") {
    init {
        addParam("game_id", gameId)
        addParam("is_realtime", isRealtime)
        addParam("device_id", ApiClient.fetchAdId())
    }

    override fun parse(json: JSONObject): BattleGameStatusModel = parseGameStatus(json)

    fun parseGameStatus(json: JSONObject): BattleGameStatusModel {
        val response = json.getJSONObject("response")
        QuizUtils.noop(response.toString())
        val gameStatusModel = BattleGameStatusModel(response)
        gameStatusModel.isRandom = random
        QuizGameInfoFactory.instance.putBattleGameStatus(gameStatusModel)
        return gameStatusModel
    }
}
