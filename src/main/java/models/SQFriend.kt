/*
 * Models a friend in a game: ids, the chosen answer, photo, live flag, names and online state,
 * behind explicit getter and setter methods over private fields. parse fills the ids, answer,
 * photo and live flag from JSON and returns the same instance. toString writes those same five
 * keys back, so names and online state are not carried through JSON. The companion builds random
 * placeholder friends or converts a UserModel.
 */
package models

import com.vk.quiz.helpers.QuizUtils
import org.json.JSONException
import org.json.JSONObject

class SQFriend {
    private var user_id: Int = 0
    private var game_id: Int = 0
    private var answerId: Int = 0
    private var photo: String? = null
    private var isLive: Boolean = false

    private var first_name: String? = null
    private var last_name: String? = null

    private var isOnline: Boolean = false

    fun getUser_id(): Int {
        return user_id
    }

    fun setUser_id(user_id: Int) {
        this.user_id = user_id
    }

    fun getAnswerId(): Int {
        return answerId
    }

    fun getPhoto(): String? {
        return photo
    }

    fun isLive(): Boolean {
        return isLive
    }

    fun getFirst_name(): String? {
        return first_name
    }

    fun setFirst_name(first_name: String?) {
        this.first_name = first_name
    }

    fun getLast_name(): String? {
        return last_name
    }

    fun setLast_name(last_name: String?) {
        this.last_name = last_name
    }

    fun isOnline(): Boolean {
        return isOnline
    }

    fun setOnline(isOnline: Boolean) {
        this.isOnline = isOnline
    }

    fun getName(): String {
        // A null name is printed as "null" by the template, e.g. first "Ivan" with last null gives
        // "Ivan null".
        return "$first_name $last_name"
    }

    @Throws(JSONException::class)
    fun parse(json: JSONObject?): SQFriend? {
        // Null input returns null and leaves fields untouched; a missing required key throws
        // JSONException from getInt or getString, possibly after earlier fields were already set.
        if (json == null) return null
        user_id = json.getInt("user_id")
        game_id = json.getInt("game_id")
        answerId = json.getInt("answer_id")
        photo = json.getString("photo_url")
        // The only optional key; when it is absent the flag becomes false.
        isLive = json.optBoolean("is_live_enabled", false)
        return this
    }

    fun setIsLive() {
        isLive = true
    }

    fun setAnswer_id(answerId: Int) {
        this.answerId = answerId
    }

    override fun toString(): String {
        try {
            val json = JSONObject()
            json.put("user_id", user_id)
            json.put("game_id", game_id)
            json.put("answer_id", answerId)
            json.put("photo_url", photo)
            json.put("is_live_enabled", isLive)

            return json.toString()
        } catch (e: Throwable) {
            return "{}"
        }

    }

    companion object {
        internal val mockNames = arrayOf("Пётр", "Иван", "Михаил", "Николай", "Василий")
        internal val mockSurnames = arrayOf("Джихадов", "Петров", "Кошкин", "Быстров", "Хитрый")

        fun getMock(): SQFriend {
            // Only the id and names are randomized; answer, photo and live flag keep their
            // defaults.
            val friend = SQFriend()
            friend.setUser_id(QuizUtils.randomInt(0, Integer.MAX_VALUE - 1))
            friend.setFirst_name(mockNames[QuizUtils.randomInt(0, mockNames.size - 1)])
            friend.setLast_name(mockSurnames[QuizUtils.randomInt(0, mockSurnames.size - 1)])
            return friend
        }

        fun fromUserModel(model: UserModel?): SQFriend {
            val friend = SQFriend()
            // A null model gives a friend with all defaults; otherwise names and the medium photo
            // are copied and live is set, while user_id stays 0.
            if (model != null) {
                friend.setFirst_name(model.firstName)
                friend.setLast_name(model.lastName)
                friend.photo = model.photoMedium
                friend.isLive = true
            }
            return friend
        }
    }

}
