/*
 * Holds one battle game record: the ids of both players, the topic, bet, time, type and state
 * flags. The JSON constructor fills the fields from a server object. toJSON writes back only the
 * core fields, and toString prints that JSON. getUser resolves either player through SharedStore.
 * The companion helpers walk a JSONArray of games: one builds a reversed list and can drop
 * "random" games, the other returns the first random game.
 */
package models.battle

import app.storage.SharedStore
import models.UserModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BattleGameModel {
    var id: Long = 0
    var from_id: Int = 0
    var to_id: Int = 0
    var topic_id: Int = 0
    var bet: Int = 0
    var time: Long = 0
    var type: String? = null
    var isRealtime: Boolean = false
    var reminded: Boolean = false
    var finished: Boolean = false
    var opponentHasInvitation: Boolean = false

    constructor() {}

    constructor(json: JSONObject) {
        // Every read uses org.json opt defaults, so a missing key gives 0 or false, and a missing
        // "type" gives an empty string rather than null.
        id = json.optLong("id", 0)
        from_id = json.optInt("from_id")
        to_id = json.optInt("to_id")
        topic_id = json.optInt("topic_id")
        bet = json.optInt("bet")
        time = json.optLong("time")
        type = json.optString("type")
        isRealtime = json.optBoolean("is_realtime")
        reminded = json.optBoolean("reminded", false)
        finished = json.optBoolean("finished")
        opponentHasInvitation = json.optBoolean("opponent_has_invitation", false)
    }

    /**
     * true looks up to_id and false looks up from_id; what SharedStore returns for an unknown id
     * is decided there.
     */
    fun getUser(toUser: Boolean): UserModel {
        return if (toUser) {
            SharedStore.instance.getUser(to_id)
        } else {
            SharedStore.instance.getUser(from_id)
        }
    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("from_id", from_id)
        obj.put("to_id", to_id)
        obj.put("topic_id", topic_id)
        obj.put("bet", bet)
        obj.put("time", time)
        obj.put("type", type)
        return obj
    }

    /**
     * Any Throwable from building the JSON is swallowed and "{}" is returned.
     */
    override fun toString(): String {
        try {
            return toJSON().toString()
        } catch (th: Throwable) {
            return "{}"
        }

    }

    companion object {

        @Throws(JSONException::class)
        fun buildListFromJSON(array: JSONArray, skipRandom: Boolean = false): ArrayList<BattleGameModel> {
            val list: ArrayList<BattleGameModel> = ArrayList<BattleGameModel>()
            val count = array.length()
            for (i in 0..count - 1) {
                val gameJson: JSONObject = array.getJSONObject(i)
                val gameModel = BattleGameModel(gameJson)
                if ((skipRandom.not()) || (skipRandom && gameModel.type.equals("random").not())) {
                    list.add(0, gameModel)
                }
            }
            return list
        }

        @Throws(JSONException::class)
        fun checkForRandomGame(array: JSONArray): BattleGameModel? {
            val count = array.length()
            for (i in 0..count - 1) {
                val gameJson = array.getJSONObject(i)
                val gameModel = BattleGameModel(gameJson)
                if (gameModel.type.equals("random")) {

                    return gameModel
                }
            }
            return null
        }
    }


}
