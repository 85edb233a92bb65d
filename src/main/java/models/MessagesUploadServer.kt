/*
 * Reads the upload URL, album id and user id from JSON, with ids defaulting to 0.
 */
package models

import org.json.JSONObject

class MessagesUploadServer(json: JSONObject){

    var uploadURL: String? = json.optString("upload_url")
    var albumID: Int = json.optInt("album_id")
    var userID: Int = json.optInt("user_id")
}
