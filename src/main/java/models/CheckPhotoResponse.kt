/*
 * Reads a photo check result from JSON, with false or empty text for missing fields.
 */
package models

import org.json.JSONObject

class CheckPhotoResponse(json: JSONObject) {

    var processed: Boolean = json.optBoolean("is_processed")
    var correct: Boolean = json.optBoolean("is_correct")
    var text: String = json.optString("text")
}
