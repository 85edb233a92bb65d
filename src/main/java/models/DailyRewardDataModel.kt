package models

import android.support.v4.f.n

class DailyRewardDataModel{

    /**
     * rewards stays null until assigned; currentDayNumber starts at 0.
     */
    var rewards: n<DailyRewardModel>? = null
    var currentDayNumber: Int = 0
}
