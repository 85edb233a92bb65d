/*
 * Holds daily rewards keyed by int and the current day number.
 */
package models

import android.support.v4.util.SparseArrayCompat

class DailyRewardDataModel{

    var rewards: SparseArrayCompat<DailyRewardModel>? = null
    var currentDayNumber: Int = 0
}
