/*
 * Holds one row of a battle history list. type picks the row kind from the companion constants and
 * defaults to an item; the other fields carry what that kind needs.
 */
package models.battle

import android.support.v4.util.ArrayMap
import models.UserModel

class BattleHistoryHolder {
    var statusModel: BattleGameStatusModel? = null
    var type: Int = TYPE_ITEM
    var text: String? = null
    var priority: Int = 0
    var opponentObject: UserModel? = null
    var winsCount: Int = 0
    var earned: Int = 0
    var topics: ArrayMap<Int, BattleTopicModel>? = null
    var top: ArrayMap<Int, Int>? = null

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_ITEM = 2
        const val TYPE_HEADER_STARS = 3
        const val TYPE_HEADER_STATS = 4
    }
}
