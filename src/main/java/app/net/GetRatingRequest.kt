/*
 * Loads two rankings and returns them as a pair: users from money_rating first, then users from
 * game_rating, both parsed by ApiClient.parseUsers.
 */
package app.net

import api.ApiClient
import api.ApiRequest
import models.UserModel
import org.json.JSONObject

class GetRatingRequest : ApiRequest<Pair<ArrayList<UserModel>, ArrayList<UserModel>>>("execute.getRating") {
    override fun parse(json: JSONObject): Pair<ArrayList<UserModel>, ArrayList<UserModel>> = parseRating(json)

    fun parseRating(json: JSONObject): Pair<ArrayList<UserModel>, ArrayList<UserModel>> {
        val response = json.getJSONObject("response")
        // optJSONArray gives null for a missing list, and that null is passed on to parseUsers.
        val weekTop = response.optJSONArray("money_rating")
        val topUsers = ApiClient.parseUsers(weekTop)
        val allTime = response.optJSONArray("game_rating")
        val topByGames = ApiClient.parseUsers(allTime)
        return Pair(topUsers, topByGames)
    }
}
