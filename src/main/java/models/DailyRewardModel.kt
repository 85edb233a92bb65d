/*
 * Describes one day's reward of coins, lives and display texts, and is Parcelable so Android can
 * carry it in a Parcel.
 */
package models

import android.os.Parcel
import android.os.Parcelable

class DailyRewardModel(): Parcelable {

    var dayNumber: Int = 0
    var coins: Int = 0
    var lives: Int = 0
    var iconURL: String? = null
    var title: String? = null
    var description: String? = null
    var iconText: String? = null

    /**
     * Fields must be read in the same order writeToParcel writes them, or every later value
     * shifts.
     */
    constructor(parcel: Parcel) : this() {
        dayNumber = parcel.readInt()
        coins = parcel.readInt()
        lives = parcel.readInt()
        iconURL = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        iconText = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(dayNumber)
        parcel.writeInt(coins)
        parcel.writeInt(lives)
        parcel.writeString(iconURL)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(iconText)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up a static field of that name to
     * rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<DailyRewardModel> {
        override fun createFromParcel(parcel: Parcel): DailyRewardModel {
            return DailyRewardModel(parcel)
        }

        override fun newArray(size: Int): Array<DailyRewardModel?> {
            return arrayOfNulls(size)
        }
    }
}
