/*
 * Asks the server to cancel the invitation for one game id; the reply counts as success only when
 * response holds a number above zero.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class CancelInvitationRequest(gameId: Long) : ApiRequest<Boolean>("streamQuiz.anytimeCancelInvitation") {
    init {
        addParam("game_id", gameId)
    }

    override fun parse(json: JSONObject): Boolean = parseSuccess(json)

    fun parseSuccess(json: JSONObject): Boolean = json.optInt("response", 0) > 0
}
