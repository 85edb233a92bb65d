/*
 * Holds a captcha from a JSON response and shows it through the scene service. A worker thread can
 * then block until the user answers or a 60-second timer skips it.
 */
package models

import com.vk.quiz.Live
import com.vk.quiz.api.SceneService
import org.json.JSONException
import org.json.JSONObject

class CaptchaModel @Throws(InterruptedException::class, JSONException::class)
constructor(json: JSONObject) {

    val captchaSid: String = json.getString("captcha_sid")!!
    val captchaImg: String = json.getString("captcha_img")!!
    @Volatile
    private var captchaKey: String = ""
    var runnable: Runnable = Runnable { this.skip() }

    init {
        Live.post({ SceneService.getInstance().showCaptcha(this@CaptchaModel) })
        Thread.sleep(500)
        Live.postDelayed(runnable, 60000)
    }

    fun skip() {
        setResultKey(SKIP)
    }

    fun setResultKey(key: String = "") {
        // Only the first result counts, so a later call such as the timed skip returns here.
        if (captchaKey.length > 0) return
        Live.removeCallbacks(runnable)
        SceneService.getInstance().dismissCaptcha()
        // An empty key is stored as "null" so that getResultKey stops polling.
        captchaKey = if (key.length == 0) "null" else key
    }

    @Throws(InterruptedException::class)
    fun getResultKey(): String {
        while (captchaKey.length == 0) Thread.sleep(270)
        return captchaKey
    }

    companion object {
        const val SKIP = "captcha_skip"
    }
}
