/*
 * Calls the server-side missed-battles check; true when the response number is above zero, false
 * when it is absent or zero.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class CheckMissedBattlesRequest : ApiRequest<Boolean>("execute.checkForMissedBattles") {
    override fun parse(json: JSONObject): Boolean = parseSuccess(json)

    fun parseSuccess(json: JSONObject): Boolean = json.optInt("response", 0) > 0
}
