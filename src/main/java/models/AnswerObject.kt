/*
 * Fills an answer's id and text from one JSON object; parse returns the same instance.
 */
package models

import org.json.JSONObject

class AnswerObject {

    var id: Int = 0
        private set
    var text: String? = null
        private set

    fun parse(item: JSONObject): AnswerObject {
        id = item.optInt("id", 0)
        text = item.optString("text")
        return this
    }
}
