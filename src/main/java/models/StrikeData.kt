/*
 * Parses a daily-streak payload from JSON into a day counter, a tracked-today flag and an ordered
 * list of per-day rewards, each wrapping a Reward. Reward can also be built from a
 * DailyRewardModel. Its getters fall back to a caller's default when the stored text is empty.
 */
package models

import android.text.TextUtils
import org.json.JSONObject

class StrikeData internal constructor(json: JSONObject) {
    val dayNumber: Int
    val rewards = ArrayList<DailyReward>()
    val trackedToday: Boolean

    init {
        dayNumber = json.optInt("day_number", 0)

        trackedToday = json.optBoolean("tracked_today", false)

        // getJSONArray throws a JSONException when "daily_rewards" is absent, unlike the opt calls
        // above that default, so building the whole StrikeData fails.
        val jsonArray = json.getJSONArray("daily_rewards")
        for (i in 0..jsonArray.length() - 1) {
            val jsonObject = jsonArray.getJSONObject(i)
            rewards.add(DailyReward(jsonObject))
        }
    }

    class DailyReward constructor(json: JSONObject) {
        val dayNumber: Int
        val reward: Reward

        init {
            dayNumber = json.optInt("day_number", 0)
            reward = Reward(json.getJSONObject("reward"))
        }
    }

    class Reward() {
        var coins: Int = 0
        var lifes: Int = 0
        var text = ""
        var fullText = ""

        var iconURL = ""
        var iconText = ""

        internal constructor(json: JSONObject) : this() {
            coins = json.optInt("coins", 0)
            lifes = json.optInt("lifes", 0)
            iconURL = json.optString("icon_url", "")
            iconText = json.optString("icon_text", "")
            text = json.optString("text", "")
            fullText = json.optString("full_text", "")
        }

        /**
         * Maps lives to lifes, description to fullText and title to text; null strings become
         * empty so getTitle and getFullText fall back to their defaults.
         */
        internal constructor(todayReward: DailyRewardModel) : this() {
            coins = todayReward.coins
            lifes = todayReward.lives
            iconURL = todayReward.iconURL ?: ""
            iconText = todayReward.iconText ?: ""
            fullText = todayReward.description ?: ""
            text = todayReward.title ?: ""
        }

        fun getTitle(defaultValue:String) : String{
            if ( !TextUtils.isEmpty(text)) return text
            return  defaultValue
        }

        fun getFullText(defaultValue:String) : String{
            if ( !TextUtils.isEmpty(fullText)) return fullText
            return  defaultValue
        }
    }
}
