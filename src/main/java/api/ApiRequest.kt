/*
 * Runs one API call, either synchronously or on a shared pool, and turns the JSON reply into a
 * typed result through the subclass's parse. execute posts the accumulated params through
 * ApiClient and retries with the solved key when a captcha is requested. It maps failures to
 * ApiException codes: -1 for transport or reading, -2 for parse, -5 when attempts run out, and the
 * server's error_code otherwise. The async variants deliver callbacks through Live.post and check
 * canceled there, so a cancel before the posted block runs suppresses the callback.
 */
package api

import android.util.Log
import com.vk.quiz.Live
import com.vk.quiz.helpers.QuizUtils
import models.CaptchaModel
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import java.util.concurrent.Future

abstract class ApiRequest<T>(val method: String) {
    companion object {
        /**
         * Shared by every request, so at most three run at once and the rest queue.
         */
        private val executor = Executors.newFixedThreadPool(3)
    }

    /**
     * Persists across retries, so captcha fields and the access_token and v written by openPost
     * stay in it.
     */
    private val params = RequestParams()

    private var connection: HttpURLConnection? = null
    private var future: Future<*>? = null
    private var canceled: Boolean = false
    private var result: T? = null

    /**
     * Null values are skipped, so optional params can be passed without a check.
     */
    fun addParam(key: String, value: Any?) {
        if (value != null)
            params[key] = value
    }

    /**
     * Booleans are sent as 1 or 0.
     */
    fun addParam(key: String, value: Boolean) {
        addParam(key, if (value) 1 else 0)
    }

    abstract fun parse(response: JSONObject): T

    @Throws(ApiException::class)
    fun execute(attempts: Int = 0): T {
        // Attempts 0 through 5 are allowed, giving at most six tries.
        if (attempts > 5) throw ApiException(-5, this)
        QuizUtils.randomInt(1, 99999)
        val response: JSONObject
        try {
            connection = ApiClient.openPost(method, params)
            response = ApiClient.readResponse(connection!!)

            response.has("error")

            Log.d("api.VKRequest", "____________________________")
            // Disconnected and cleared after reading, so cancel() no longer touches a finished connection.
            connection?.disconnect()
            connection = null
        } catch (e: Throwable) {
            connection?.disconnect()
            connection = null
            throw ApiException(-1, this)
        }

        if (response.has("error")) {
            val error = response.getJSONObject("error")
            val exc = ApiException(error, this)
            val code = exc.errorCode
            if (code == 14) {
                // Captcha requested
                val cm = CaptchaModel(error)
                val key = cm.getResultKey()
                // A key equal to the text "null" gives up with the captcha error.
                if (key == "null")
                    throw exc
                addParam("captcha_sid", cm.captchaSid)
                addParam("captcha_key", key)
                return execute(attempts + 1)
            } else
                throw exc
        } else
            try {
                // Stored so that the async callbacks can read it after execute returns.
                result = parse(response)
                return result!!
            } catch (e: Throwable) {
                throw ApiException(-2, this)
            }

    }

    /**
     * Any failure is swallowed, and the outcome is visible only through the stored result.
     */
    fun executeAsync(): ApiRequest<T> {
        future = executor.submit(Runnable {
            try {
                execute()
            } catch (e: Throwable) {
            }

            future = null
        })
        return this
    }

    fun executeAsync(listener: RequestListener<T>) {
        future = executor.submit(Runnable {
            try {
                execute()
                Live.post {
                    if (!canceled)
                        listener.onComplete(result!!)
                }
            } catch (e: ApiException) {
                Live.post {
                    if (!canceled)
                        listener.onError(e)
                }
            }

            future = null
        })
    }

    fun executeAsync(onComplete: (T) -> Unit, onError: (ApiException) -> Unit) {
        future = executor.submit(Runnable {
            try {
                execute()
                Live.post {
                    if (!canceled)
                        onComplete(result!!)
                }
            } catch (e: ApiException) {
                Live.post {
                    if (!canceled)
                        onError(e)
                }
            }

            future = null
        })
    }

    /**
     * canceled is set first so that callbacks already posted see it. The pool task is then
     * interrupted through its Future.
     */
    fun cancel() {
        canceled = true
        try {
            connection?.also {
                it.disconnect()
                connection = null
            }
        } catch (ignored: Throwable) {
        }

        future?.also {
            it.cancel(true)
        }
    }

    interface RequestListener<T> {
        fun onError(error: ApiException)
        fun onComplete(response: T)
    }
}
