/*
 * Fetches the next question of a game, sending the game id and whether the game is realtime, and
 * parses the response object with ApiResponseParser.parseBattleQuestion.
 */
package app.net

import api.ApiRequest
import com.vk.quiz.api.ApiResponseParser
import com.vk.quiz.helpers.QuizUtils
import models.battle.BattleQuestionModel
import org.json.JSONObject

class NextQuestionRequest(gameId: Long, isRealtime: Boolean) : ApiRequest<BattleQuestionModel>("streamQuiz.anytimeGetNextQuestion") {
    init {
        addParam("game_id", gameId)
        addParam("is_realtime", isRealtime)
    }

    override fun parse(json: JSONObject): BattleQuestionModel = parseNextQuestion(json)

    fun parseNextQuestion(json: JSONObject): BattleQuestionModel {
        val response = json.getJSONObject("response")
        QuizUtils.noop(response.toString())
        return ApiResponseParser.parseBattleQuestion(response)
    }
}
