/*
 * Requests an upload server for message photos, sending peer_id only when one is given, and wraps
 * the response object in MessagesUploadServer.
 */
package app.net

import api.ApiRequest
import models.MessagesUploadServer
import org.json.JSONObject

class GetMessagesUploadServerRequest(peerId: Int?) : ApiRequest<MessagesUploadServer>("photos.getMessagesUploadServer") {
    init {
        if (peerId != null) {
            addParam("peer_id", peerId)
        }
    }

    override fun parse(json: JSONObject): MessagesUploadServer = parseUploadServer(json)

    fun parseUploadServer(json: JSONObject): MessagesUploadServer {
        // optJSONObject yields null when response is missing, and that null goes to
        // MessagesUploadServer.
        val response = json.optJSONObject("response")
        return MessagesUploadServer(response)
    }
}
