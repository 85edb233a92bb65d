/*
 * Sends form-encoded POST calls to the VK API, reads and decompresses their JSON replies, and
 * builds the user agent sent with each call. openPost and readResponse are the transport that both
 * requestWithRetry and ApiRequest use. requestWithRetry adds retries and captcha handling on top
 * of them. loadQuestions queues a FetchQuestionsTask on the VKApiThread queue, which fetches and
 * shuffles questions and reports them as event 7 through postToMain and EventDispatcher. The user
 * agent and advertising id are kept in object fields after the first successful build.
 */
package api

import android.os.Build
import android.text.TextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.vk.quiz.Live
import com.vk.quiz.helpers.DispatchQueue
import com.vk.quiz.helpers.EventDispatcher
import com.vk.quiz.helpers.PreferenceCache
import com.vk.quiz.helpers.QuizUtils
import com.vk.sdk.VKAccessToken
import com.vk.sdk.api.httpClient.VKHttpClient
import models.CaptchaModel
import models.QuestionObject
import models.UserModel
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Comparator
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

object ApiClient {

    /**
     * Null when there is no current access token.
     */
    val userId: String?
        get() {
            val token = VKAccessToken.currentToken()
            return token?.userId
        }

    /**
     * Single named queue that runs the FetchQuestionsTask posted by loadQuestions.
     */
    private val thread = DispatchQueue("VKApiThread")

    /**
     * Writes access_token, and v unless it is already set, into the caller's params, so the same
     * object carries them into later retries. A current token is required, since a null token
     * fails on its accessToken.
     */
    @Throws(IOException::class)
    fun openPost(method: String, params: RequestParams): HttpURLConnection {
        val token = VKAccessToken.currentToken()
        val accessToken = token.accessToken
        params["access_token"] = accessToken
        if (!params.contains("v"))
            params["v"] = 5.98
        val body = params.toString()

        val conn = URL(VKHttpClient.getBaseUrl(token, true, method)).openConnection() as HttpURLConnection

        conn.readTimeout = 20000
        conn.connectTimeout = 20000
        conn.requestMethod = "POST"
        conn.useCaches = false
        conn.doInput = true
        conn.doOutput = true
        conn.addRequestProperty("User-Agent", getUserAgent())

        // Fixed-length streaming mode must be set before the output stream is opened and must
        // match the bytes written, so the length is taken from the same UTF-8 bytes that are sent.
        val len = body.toByteArray(Charsets.UTF_8).size
        conn.setFixedLengthStreamingMode(len)
        conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
        conn.outputStream.close()
        conn.connect()
        return conn
    }

    /**
     * Reads from the error stream when the status is not 200, so API error JSON is still parsed.
     * The whole body is read into memory and decoded with the platform default charset.
     */
    @Throws(Exception::class)
    fun readResponse(conn: HttpURLConnection): JSONObject {
        var ips = if (conn.responseCode == 200) conn.inputStream else conn.errorStream
        // Decompress the body according to Content-Encoding
        val contentEncoding = conn.getHeaderField("Content-Encoding")
        if (!TextUtils.isEmpty(contentEncoding)) {
            val encs = parseHeaderList(contentEncoding)
            // gzip wins when both are listed, and deflate is read with a nowrap Inflater, meaning
            // raw deflate data without a zlib header.
            if (encs.indexOf("gzip") != -1) {
                ips = GZIPInputStream(ips)
            } else if (encs.indexOf("deflate") != -1) {
                ips = InflaterInputStream(ips, Inflater(true))
            }

        }
        return JSONObject(String(ips.readBytes(), Charset.defaultCharset()))
    }

    /**
     * A missing name, photo_url or value throws JSONException out of the method, so one bad entry
     * fails the whole list.
     */
    fun parseUsers(jsonArray: JSONArray): ArrayList<UserModel> {
        val users = ArrayList<UserModel>()
        var jsonObject: JSONObject
        var userModel: UserModel
        var i = 0
        val len = jsonArray.length()
        while (i < len) {
            jsonObject = jsonArray.getJSONObject(i)
            userModel = UserModel()
            userModel.firstName = jsonObject.getString("name")
            userModel.photoBig = jsonObject.getString("photo_url")
            userModel.value = jsonObject.getInt("value")
            users.add(userModel)
            i++
        }
        // Sorted by value, highest first.
        users.sortWith(ValueComparator())
        return users
    }

    /**
     * Wraps the event id and arguments in a DispatchTask and hands it to Live.post. When the task
     * runs, it dispatches them through EventDispatcher.
     */
    private fun postToMain(eventId: Int, vararg args: Any?) {
        Live.post(DispatchTask(eventId, args))
    }

    /**
     * Never throws to its caller, because any Throwable from transport or parsing leads to another
     * try with attempts + 1. Calls with attempts 0 through 5 make a request, so there are at most
     * six tries, and the seventh call returns {"error":{}} without contacting the server. Error
     * code 14 is the only API error that is retried; other errors come back as the reply.
     */
    private fun requestWithRetry(method: String, params: RequestParams = RequestParams(), attempts: Int = 0): JSONObject {
        // Used only to tag the log line in the catch.
        val requestId = QuizUtils.randomInt(0, 9999)
        if (attempts > 5) {
            QuizUtils.noop("apiRequest attempts limit reached: $method")
            val jo = JSONObject()
            jo.put("error", JSONObject())
            return jo
        }
        try {
            val token = VKAccessToken.currentToken()
            val accessToken = token.accessToken
            params["access_token"] = accessToken
            if (!params.contains("v"))
                params["v"] = 5.98
            val conn = openPost(method, params)
            val response = try { readResponse(conn) } finally { conn.disconnect() }

            if (response.has("error")) {
                val error = response.getJSONObject("error")
                val code = error.getInt("error_code")
                if (code == 14) {
                    // Captcha requested
                    val c = CaptchaModel(error)
                    val key = c.getResultKey()
                    params["captcha_sid"] = c.captchaSid
                    params["captcha_key"] = key
                    // A key equal to the text "null" stops retrying and returns the captcha error.
                    // Otherwise the sid and key stay in params for the next try.
                    return if (key != "null") {
                        requestWithRetry(method, params, attempts + 1)
                    } else response
                }
            }
            return response
        } catch (e: Throwable) {

            QuizUtils.noop(String.format("\n\nVK API Request:\nId: %d;\nMessage: %s",
                    requestId, e.message))
            return requestWithRetry(method, params, attempts + 1)
        }

    }

    /**
     * Returns at once, and the result arrives later as event 7 on EventDispatcher. A null or empty
     * code loads training questions; any other code loads a fest question.
     */
    fun loadQuestions(code: String? = null) {
        thread.post(FetchQuestionsTask(code))
    }

    /**
     * Splits on commas, then trims and lowercases each item, so "GZIP, deflate" gives [gzip,
     * deflate]. Empty items are kept.
     */
    private fun parseHeaderList(input: String): List<String> {
        val headers = input.split(",")
        val result = ArrayList<String>()
        for (header in headers) {
            val item = header.trim().toLowerCase()
            result.add(item)
        }
        return result
    }

    // ------- API (helpers)
    private var userAgent = ""
    /**
     * Null until fetchAdId finds an id. getAdId only reads this field and never starts a lookup.
     */
    private var adId: String? = null

    fun getAdId(): String? {
        return adId
    }

    /**
     * Looks in memory first, then in the ad_id preference, then asks Google Play services. A
     * failed lookup logs the exception and leaves adId null, so the next call repeats the
     * preference check and the lookup.
     */
    fun fetchAdId(): String? {
        if (adId != null) {
            return adId
        }
        val preferences = PreferenceCache.getInstance()
        adId = preferences.getString("ad_id", null)
        if (adId != null) {
            return adId
        }
        var advertisingId: AdvertisingIdClient.Info?
        advertisingId = try {
            AdvertisingIdClient.getAdvertisingIdInfo(Live.appContext)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        adId = advertisingId?.id
        PreferenceCache.getInstance().putString("ad_id", adId)
        return adId
    }

    /**
     * Built on the first call that finds a package manager and reused afterwards. An empty result
     * means nothing was cached, so the next call tries again. For example, versionName 2.1,
     * versionCode 45 and no ad id give android-2.1#45-1.0.0-null#MANUFACTURER MODEL, because a
     * null id is concatenated as the text null.
     */
    fun getUserAgent(): String {
        if (userAgent.isNotEmpty())
            return userAgent
        val context = Live.appContext
        val packageManager = context.packageManager
        if (packageManager != null) {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            val adid = fetchAdId()
            userAgent = ("android-" + packageInfo.versionName
                    + "#" + packageInfo.versionCode
                    + "-1.0.0-" + adid
                    + "#" + Build.MANUFACTURER + ' ' + Build.MODEL)
            return userAgent
        }
        return ""
    }

    /**
     * Spreads the stored array back into dispatch as separate arguments.
     */
    private class DispatchTask(private val eventId: Int, private val args: Array<out Any?>) : Runnable {
        override fun run() {
            EventDispatcher.getInstance().dispatch(eventId, *args)
        }
    }

    private class FetchQuestionsTask(private val code: String?) : Runnable {
        override fun run() {
            try {
                val quest: Boolean = !TextUtils.isEmpty(code)
                var response: JSONObject
                val params = RequestParams()

                if (quest) {
                    params["code"] = code!!
                    response = requestWithRetry("streamQuiz.selectFestQuestion", params)
                } else {
                    params["need_questions"] = 1
                    response = requestWithRetry("execute.getTrainQuestions", params)
                }
                // getJSONObject throws when "response" is absent, as in the error reply from
                // requestWithRetry, and that lands in the catch.
                response = response.getJSONObject("response")
                // The fest reply is one question and carries no "max".
                val max = response.optInt("max", 1)
                val questions = ArrayList<QuestionObject>()
                if (response.has("questions")) {
                    val jarray = response.getJSONArray("questions")
                    var i = 0
                    val len = jarray.length()
                    while (i < len) {
                        val jo = jarray.getJSONObject(i)
                        questions.add(QuestionObject().parse(jo))
                        i++
                    }
                } else {
                    questions.add(QuestionObject().parse(response))
                }
                // The questions are shuffled and posted, cut to max. With max 0 an empty list is
                // posted, and zero questions throw into the catch.
                if (questions.size > 0) {
                    questions.shuffle()
                    // With 10 questions and max 5, five random ones are posted; with max 3 and 2
                    // questions, both are posted. The posted max is the raw value, not the number
                    // sent. A negative max makes subList throw, which the catch turns into the
                    // empty post.
                    val selected = questions.subList(0, Math.min(max, questions.size))
                    postToMain(7, max, selected)
                } else if (questions.size == 0) {
                    throw RuntimeException()
                }
            } catch (err: Throwable) {
                // A failed, refused or unreadable reply posts no questions, so the screen ends.
                postToMain(7, 0, ArrayList<QuestionObject>())
            }
        }
    }

    /**
     * Compares o2 before o1 so that larger values sort first. The casts limit it to lists of
     * UserModel.
     */
    private class ValueComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as UserModel).value, (o1 as UserModel).value)
        }
    }
}
