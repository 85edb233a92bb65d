/*
 * Sends a photo id and owner id for a camera photo check and wraps the response object in a
 * CheckPhotoResponse.
 */
package app.net

import api.ApiRequest
import models.CheckPhotoResponse
import org.json.JSONObject

class CheckCameraPhotoRequest(photoId: Int, ownerId: Int) : ApiRequest<CheckPhotoResponse>("streamQuiz.checkCameraPhoto") {
    init {
        addParam("photo_id", photoId)
        addParam("owner_id", ownerId)
    }

    override fun parse(json: JSONObject): CheckPhotoResponse = parseCheckPhotoResponse(json)

    fun parseCheckPhotoResponse(json: JSONObject): CheckPhotoResponse {
        // optJSONObject yields null when response is missing or not an object, and that null is
        // passed straight to CheckPhotoResponse.
        val response = json.optJSONObject("response")
        return CheckPhotoResponse(response)
    }
}
