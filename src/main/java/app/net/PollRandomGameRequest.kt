/*
 * Polls for a random game and returns the raw response value, or null when it is absent.
 */
package app.net

import api.ApiRequest
import org.json.JSONObject

class PollRandomGameRequest : ApiRequest<Any?>("execute.pollRandomGame") {
    override fun parse(json: JSONObject): Any? = json.opt("response")
}
