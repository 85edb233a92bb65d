/*
 * Gathers everything one battle screen needs: state, game and status models, topic, opponent,
 * cheat settings and both scores.
 */
package models.battle

import models.UserModel

class BattleStateModel {
    var state: String? = null
    var battleGameStatusModel: BattleGameStatusModel? = null
    var battleGameModel: BattleGameModel? = null
    var topicModel: BattleTopicModel? = null
    var opponent: UserModel? = null
    var canCheat = true
    var cheatCost: Int = 0
    var myScore = 0
    var opponentScore = 0
}
