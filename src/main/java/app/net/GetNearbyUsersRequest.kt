/*
 * Sends a latitude and longitude to find nearby users and parses the profiles array into UserModel
 * objects with ApiResponseParser.
 */
package app.net

import api.ApiRequest
import com.vk.quiz.api.ApiResponseParser
import models.UserModel
import org.json.JSONObject

class GetNearbyUsersRequest(lat: Double, lon: Double) : ApiRequest<ArrayList<UserModel>>("execute.getNearbyUsers") {
    init {
        addParam("lat", lat)
        addParam("lon", lon)
    }

    override fun parse(json: JSONObject): ArrayList<UserModel> = parseNearbyUsers(json)

    fun parseNearbyUsers(json: JSONObject): ArrayList<UserModel> {
        val response = json.getJSONObject("response")
        val items = response.getJSONArray("profiles")
        // The non-null assertion throws if parseUsers returns null.
        return ApiResponseParser.parseUsers(items)!!
    }
}
