/*
 * Mutable holder for a battle's title, the user's score and leaderboard entries.
 */
package models

class BattleLeaderboard {

    var userScore: Int = 0
    var users: List<BattleScoreModel>? = null
    var title: String = ""
}
