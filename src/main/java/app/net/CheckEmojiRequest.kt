/*
 * Polls for the emoji the opponent sent and returns its id from the response object; a missing
 * opponent_emoji_id reads as 0.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class CheckEmojiRequest : ApiRequest<Int>("streamQuiz.anytimeCheckEmoji") {
    override fun parse(json: JSONObject): Int = parseOpponentEmojiId(json)

    fun parseOpponentEmojiId(json: JSONObject): Int {
        return json.optJSONObject("response").optInt("opponent_emoji_id")
    }
}
