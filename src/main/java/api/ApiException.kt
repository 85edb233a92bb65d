/*
 * Carries an error code and its request. The JSON constructor reads error_code and keeps the
 * object's text for toString.
 */
package api

import org.json.JSONObject

class ApiException(val errorCode: Int, private val request: ApiRequest<*>) : Throwable() {
    private var json: String? = null

    constructor(json: JSONObject, request: ApiRequest<*>) : this(json.getInt("error_code"), request) {
        this.json = json.toString()
    }

    override fun toString(): String {
        return "VKException: errorCode: $errorCode; method: ${request.method}; $json"
    }

    companion object {}
}
