/*
 * Sends an emoji for one question of a game and passes the three constructor values as parameters;
 * success means a response number above zero.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class SendEmojiRequest(
    private val emojiId: Int,
    private val gameId: Int,
    private val questionIndex: Int
) : ApiRequest<Boolean>("streamQuiz.anytimeSendEmoji") {
    init {
        addParam("emoji_id", emojiId)
        addParam("question_ind", questionIndex)
        addParam("game_id", gameId)
    }

    override fun parse(json: JSONObject): Boolean = parseSuccess(json)

    fun parseSuccess(json: JSONObject): Boolean = json.optInt("response") > 0
}
