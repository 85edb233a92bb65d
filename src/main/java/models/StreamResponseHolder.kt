/*
 * Gathers the parts of a stream response: user, stream, gifts, registered friends and daily
 * rewards. The rewards have private setters, so they change only together through setRewards.
 */
package models

import android.support.v4.util.SparseArrayCompat

class StreamResponseHolder {
    var userModel: UserModel? = null
    var streamModel: StreamModel? = null
    var gifts: List<CoinGiftModel>? = null
    var todayReward: DailyRewardModel?  = null
        private set
    var tomorrowReward: DailyRewardModel? = null
        private set

    fun setRewards(today: DailyRewardModel?, tomorrow: DailyRewardModel?) {
        todayReward = today
        tomorrowReward = tomorrow
    }

    var registeredFriends: SparseArrayCompat<UserModel>? = null
}
