package models

import org.json.JSONObject

/**
 * One row of a battle leaderboard: a user and their wins.
 */
class BattleScoreModel {
    var userId: Long = 0
    var score: Int = 0

    fun parse(json: JSONObject): BattleScoreModel {
        userId = json.optLong("user_id")
        score = json.optInt("score")
        return this
    }
}
