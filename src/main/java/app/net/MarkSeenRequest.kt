/*
 * Marks one game or several as seen; the Long constructor turns a single id into the same game_ids
 * string that the other constructor sends.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class MarkSeenRequest : ApiRequest<Boolean> {
    constructor(gameId: Long) : this(gameId.toString())

    constructor(gameIds: String) : super("streamQuiz.anytimeMarkSeen") {
        addParam("game_ids", gameIds)
    }

    override fun parse(json: JSONObject): Boolean = parseSuccess(json)

    fun parseSuccess(json: JSONObject): Boolean = json.optInt("response", 0) > 0
}
