/*
 * Builds a friends.add call for one user id and returns the integer found in the response field.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class AddFriendRequest(userId: Int) : ApiRequest<Int>("friends.add") {
    init {
        addParam("user_id", userId)
    }

    override fun parse(json: JSONObject): Int = parseResult(json)

    fun parseResult(json: JSONObject): Int = json.optInt("response")
}
