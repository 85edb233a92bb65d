/*
 * Looks up an app with extended data and uses it to rewrite the link passed in. The app item is
 * the first entry of items when that key exists, else the response itself. An api_hash taken from
 * its mobile iframe URL is appended to the link together with act=app_r.
 */
package app.net

import android.net.Uri
import android.text.TextUtils
import api.ApiRequest
import com.vk.quiz.helpers.QuizUtils
import org.json.JSONObject

class GetAppRequest(
    private val originalLink: String,
    appId: Int
) : ApiRequest<String>("apps.get") {
    init {
        addParam("app_id", appId)
        addParam("extended", 1)
    }

    override fun parse(json: JSONObject): String = parseLink(json)

    fun parseLink(json: JSONObject): String {
        val response = json.getJSONObject("response")
        // Handles both reply shapes: a list under items, of which only entry 0 is used, or a
        // single app object.
        val item = if (response.has("items")) {
            response.getJSONArray("items").getJSONObject(0)
        } else {
            response
        }
        val mobileUrl = item.getString("mobile_iframe_url")
        // Without an api_hash in the app's iframe URL the original link is used unchanged
        val apiHash = QuizUtils.matchGroup(mobileUrl, "api_hash=([A-Za-z0-9]*)")
        if (TextUtils.isEmpty(apiHash)) {
            return originalLink
        }

        // Example: a link with path /app123 and hash abc gets api_hash=abc&act=app_r added after
        // any query it already has.
        val uri = Uri.parse(originalLink)
        val builder = uri.buildUpon()
        builder.appendQueryParameter("api_hash", apiHash.toString())
        builder.appendQueryParameter("act", "app_r")
        val url = builder.build().toString()
        // Links to the desktop site are switched to the mobile one
        return if (uri.host == "vk.com") {
            url.replace("https://vk.com", "https://m.vk.com")
        } else {
            url
        }
    }
}
