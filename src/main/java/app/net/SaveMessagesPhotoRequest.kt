/*
 * Saves an uploaded message photo from the photo, server and hash values and builds a Photo from
 * the first entry of the response array.
 */
package app.net

import api.ApiRequest
import models.Photo
import org.json.JSONObject

class SaveMessagesPhotoRequest(
    photo: String,
    server: Int,
    hash: String
) : ApiRequest<Photo>("photos.saveMessagesPhoto") {
    init {
        addParam("photo", photo)
        addParam("server", server)
        addParam("hash", hash)
    }

    override fun parse(json: JSONObject): Photo = parsePhoto(json)

    fun parsePhoto(json: JSONObject): Photo {
        val photoJson = json
            .optJSONArray("response")
            .optJSONObject(0)
        return Photo(photoJson)
    }
}
