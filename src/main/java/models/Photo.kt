/*
 * Reads a photo's id, album id, owner id and access key from JSON, with defaults for missing
 * fields.
 */
package models

import org.json.JSONObject

class Photo(json: JSONObject){

    var id: Int = json.optInt("id")
    var albumID: Int = json.optInt("album_id")
    var ownerID: Int = json.optInt("owner_id")
    var accessKey: String? = json.optString("access_key")
}
