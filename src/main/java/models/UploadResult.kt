/*
 * Reads server, hash and photo from an upload response; absent keys give 0 or "".
 */
package models

import org.json.JSONObject

class UploadResult internal constructor(json: JSONObject) {

    var server: Int
    var hash: String
    var photo: String

    init {
        server = json.optInt("server")
        hash = json.optString("hash")
        photo = json.optString("photo")
    }

}
