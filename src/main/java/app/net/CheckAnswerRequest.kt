/*
 * Sends an answer check for a battle with no parameters of its own and turns the response object
 * into a BattleAnswerModel via ApiResponseParser.
 */
package app.net

import api.ApiRequest
import com.vk.quiz.api.ApiResponseParser
import com.vk.quiz.helpers.QuizUtils
import models.battle.BattleAnswerModel
import org.json.JSONObject

class CheckAnswerRequest : ApiRequest<BattleAnswerModel>("streamQuiz.anytimeCheckAnswer") {
    override fun parse(json: JSONObject): BattleAnswerModel = parseAnswerModel(json)

    fun parseAnswerModel(json: JSONObject): BattleAnswerModel {
        // getJSONObject throws when response is missing, so a bad reply fails here instead of
        // producing a model.
        val response = json.getJSONObject("response")
        QuizUtils.noop(response.toString())
        return ApiResponseParser.parseBattleAnswer(response)
    }
}
