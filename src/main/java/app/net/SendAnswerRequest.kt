/*
 * Submits the chosen answer id for one question index of a game; the reply counts as success only
 * when response holds a number above zero.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class SendAnswerRequest(
    gameId: Long,
    questionIndex: Int,
    answerId: Int
) : ApiRequest<Boolean>("streamQuiz.anytimeSendAnswer") {
    init {
        addParam("game_id", gameId)
        addParam("question_ind", questionIndex)
        addParam("answer_id", answerId)
    }

    override fun parse(json: JSONObject): Boolean = parseSuccess(json)

    fun parseSuccess(json: JSONObject): Boolean = json.optInt("response", 0) > 0
}
