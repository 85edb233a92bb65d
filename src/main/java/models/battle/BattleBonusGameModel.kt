/*
 * Describes whether a bonus game is available and what to show for it. parse fills the fields from
 * a JSON object, falls back to mock for the required app's package and wait text when the JSON
 * lacks them, and hands both waiting texts to GiftManager.QuizGameInfoFactory. limitReached is
 * derived last because it depends on values parsed before it. The Parcel constructor and
 * writeToParcel carry a subset of the fields and must read and write them in the same order.
 */
package models.battle

import android.os.Parcel
import android.os.Parcelable
import api.ApiClient
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.api.GiftManager
import com.vk.sdk.api.httpClient.VKHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Модель доступности бонусной игры
 */
class BattleBonusGameModel() : Parcelable {
    var title: String = ""
    var text: String = ""
    var popupTitle: String = ""
    var popupText: String = ""
    var popupLink: String = ""
    /**
     * Starts as seven nulls; parse replaces it with an array sized to the JSON "current_wins"
     * list.
     */
    var currentWinners: Array<Int?> = arrayOfNulls(7)
    var iconURL: String = ""
    var waitingText: String = ""
    var requiredApp: String = ""
    var requiredAppPackage: String = ""
    var waitForAppRegisterText: String = ""
    var selectedGiftId: Int = 0

    var appInstalled: Boolean = false
    var gameAllowed: Boolean = false
    var limitReached: Boolean = false
    var bonusGameAmount = 0

    /**
     * Reads in exactly the order writeToParcel writes: the int and three flag bytes, the amount,
     * then seven strings; any change to one side must be mirrored on the other.
     */
    constructor(parcel: Parcel) : this() {
        selectedGiftId = parcel.readInt()
        appInstalled = parcel.readByte() != 0.toByte()
        gameAllowed = parcel.readByte() != 0.toByte()
        limitReached = parcel.readByte() != 0.toByte()
        bonusGameAmount = parcel.readInt()
        title = parcel.readString()
        text = parcel.readString()
        popupTitle = parcel.readString()
        popupText = parcel.readString()
        popupLink = parcel.readString()
        iconURL = parcel.readString()
        waitingText = parcel.readString()
    }

    /**
     * Supplies requiredAppPackage and a formatted install_app_wait text for the two recognised
     * requiredApp values; any other value leaves both fields as they were.
     */
    private fun mock() {
        when (requiredApp) {
            "gmoji" -> {
                requiredAppPackage = "com.simbirsoft.mobile.giftclub"
                waitForAppRegisterText = String.format(
                        Live.appContext.getString(R.string.install_app_wait),
                        "Gmoji")
            }
            "pandao" -> {
                requiredAppPackage = "store.panda.client"
                waitForAppRegisterText = String.format(
                        Live.appContext.getString(R.string.install_app_wait),
                        "Pandao")
            }
        }

    }

    /**
     * A null object returns at once and leaves every field unchanged.
     */
    fun parse(jsonObject: JSONObject?) {
        if (jsonObject == null) return

        selectedGiftId = jsonObject.optInt("selected_gift_id")
        appInstalled = jsonObject.optBoolean("app_installed")
        gameAllowed = jsonObject.optBoolean("game_allowed")
        title = jsonObject.optString("title")
        text = jsonObject.optString("text")
        popupTitle = jsonObject.optString("popup_title")
        popupText = jsonObject.optString("popup_text")
        popupLink = jsonObject.optString("popup_link")
        requiredApp = jsonObject.optString("required_app")
        // Defaults to 7 when the key is absent, which matches the initial size of currentWinners.
        bonusGameAmount = jsonObject.optInt("bonus_game_amount", 7)
        // Derived from requiredApp rather than read from JSON, e.g. requiredApp "abc" gives the VK
        // base URL followed by "images/stream_quiz/abc_icon.png".
        iconURL = VKHttpClient.getVKUrl() + "images/stream_quiz/" + requiredApp + "_icon.png"
        waitingText = jsonObject.optString("waiting_text")

        // The package and wait text come from JSON only when "android_app_package" is present;
        // otherwise mock fills them from requiredApp, so requiredApp must already be parsed.
        if (jsonObject.has("android_app_package")) {
            requiredAppPackage = jsonObject.optString("android_app_package")
            waitForAppRegisterText = jsonObject.optString("install_wait_text")
        } else {
            mock()
        }
        // Runs after the package branch so that waitForAppRegisterText already holds its final
        // value.
        GiftManager.QuizGameInfoFactory.instance.putCustomString("bonus_game_waiting_text", waitingText)
        GiftManager.QuizGameInfoFactory.instance.putCustomString("bonus_game_app_waiting_text", waitForAppRegisterText)

        // A missing or non-array "current_wins" is treated as an empty list, since optJSONArray
        // returns null then.
        val currentWinnersJSONArray = jsonObject.optJSONArray("current_wins") ?: JSONArray()
        // optInt turns a non-numeric entry into 0, so each slot ends up non-null.
        currentWinners = arrayOfNulls(currentWinnersJSONArray.length())
        for (i in 0 until currentWinnersJSONArray.length()) {
            currentWinners[i] = currentWinnersJSONArray.optInt(i)
        }
        // True if the server says so, or if the app is installed, the win count equals
        // bonusGameAmount and the game is not allowed, or if no ad id is available; e.g.
        // appInstalled true, bonus_game_amount 7, seven entries in current_wins and game_allowed
        // false gives true.
        limitReached = jsonObject.optBoolean("limit_reached")
                || appInstalled && bonusGameAmount == currentWinners.size && !gameAllowed
                || ApiClient.getAdId() == null
    }

    /**
     * Byte flags are 1 or 0, matching the != 0 checks in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(selectedGiftId)
        parcel.writeByte(if (appInstalled) 1 else 0)
        parcel.writeByte(if (gameAllowed) 1 else 0)
        parcel.writeByte(if (limitReached) 1 else 0)
        parcel.writeInt(bonusGameAmount)
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeString(popupTitle)
        parcel.writeString(popupText)
        parcel.writeString(popupLink)
        parcel.writeString(iconURL)
        parcel.writeString(waitingText)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BattleBonusGameModel> {
        override fun createFromParcel(parcel: Parcel): BattleBonusGameModel {
            return BattleBonusGameModel(parcel)
        }

        override fun newArray(size: Int): Array<BattleBonusGameModel?> {
            return arrayOfNulls(size)
        }
    }
}
