/*
 * Sends a game invitation and parses the game that was created from the response into a
 * BattleGameModel.
 */
package app.net

import api.ApiRequest
import com.vk.quiz.helpers.QuizUtils
import models.battle.BattleGameModel
import org.json.JSONObject

class SendInvitationRequest(
    bet: Int?,
    topicId: Int?,
    friendId: Int
) : ApiRequest<BattleGameModel>("streamQuiz.anytimeSendInvitation") {
    init {
        // A null bet is sent as 0, a null topic is left out, and a friend id of 0 or below sends
        // no friend_id at all.
        addParam("bet", bet ?: 0)

        if (topicId != null) {
            addParam("topic_id", topicId)
        }

        if (friendId > 0) {
            addParam("friend_id", friendId)
        }
    }

    override fun parse(json: JSONObject): BattleGameModel = parseGameModel(json)

    fun parseGameModel(json: JSONObject): BattleGameModel {
        val response = json.getJSONObject("response")
        QuizUtils.noop(response.toString())
        return BattleGameModel(response)
    }
}
