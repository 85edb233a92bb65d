/*
 * Describes one prize option with its id, prize amount, bet and two colors. It is built from JSON
 * or restored from a Parcel, and the parcel constructor reads the five ints in the order
 * writeToParcel writes them.
 */
package models.battle

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class BattlePrizeModel(var id : Int,
                       val prize : Int,
                       val bet: Int,
                       val color1 : Int,
                       val color2 : Int) : Parcelable{

    /**
     * id is always 0 and prize is twice the bet, e.g. bet 50 gives prize 100. The colors arrive as
     * hex without "#", and Color.parseColor throws IllegalArgumentException on text it cannot
     * parse.
     */
    constructor(json: JSONObject) : this(id = 0,
            prize = json.optInt("bet") * 2,
            bet = json.optInt("bet"),
            color1 = Color.parseColor("#" + json.optString("color1")),
            color2 = Color.parseColor("#" + json.optString("color2")))

    /**
     * The read order must match writeToParcel field by field.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(prize)
        parcel.writeInt(bet)
        parcel.writeInt(color1)
        parcel.writeInt(color2)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BattlePrizeModel> {
        override fun createFromParcel(parcel: Parcel): BattlePrizeModel {
            return BattlePrizeModel(parcel)
        }

        override fun newArray(size: Int): Array<BattlePrizeModel?> {
            return arrayOfNulls(size)
        }
    }

}
