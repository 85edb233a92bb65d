/*
 * Sends a reminder for one game id; success means the response field holds a number above zero,
 * and an absent response counts as false.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class SendGameReminderRequest(gameId: Long) : ApiRequest<Boolean>("streamQuiz.anytimeSendGameReminder") {
    init {
        addParam("game_id", gameId)
    }

    override fun parse(json: JSONObject): Boolean = parseSuccess(json)

    fun parseSuccess(json: JSONObject): Boolean = json.optInt("response", 0) > 0
}
