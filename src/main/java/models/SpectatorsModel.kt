/*
 * Groups spectator counters, stream status and online-friend data; users starts as an empty map,
 * never null.
 */
package models

import android.util.SparseArray

class SpectatorsModel {
    var count: Int = 0
    var coinsCount: Int = 0
    var livesCount: Int = 0
    var balance: Int = 0
    var inGame: Int = 0

    var status: StreamModel.Status? = null

    var onlineFriends: IntArray? = null
    var onlineFriendsSparse: SparseArray<Int>? = null

    var users = HashMap<Int, SQFriend>()
}
