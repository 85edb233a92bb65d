/*
 * Summarises how a battle ended: result type, both scores, coins, winner, early-finish flag and
 * related game details. The companion parse builds an instance from a JSON object, leaving every
 * field it does not read at its default. The Parcel constructor and writeToParcel carry the same
 * fields in the same order, including a nested BattleBonusGameModel that may be null.
 */
package models.battle

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class BattleFinishModel() : Parcelable {

    /**
     * Holds TYPE_FINISHED or TYPE_UNFINISHED in the usual case, but parse copies whatever string
     * the JSON provides.
     */
    var type: String = TYPE_UNFINISHED
    var questionsCount: Int = 7
    var userScore: Int = 0
    var opponentScore: Int = 0
    var coinsReturned: Int = 0
    var coins: Int = 0
    var winnerId: Int = 0
    var finishedUnexpected: Boolean = false
    var victoriesCount: Int = 0
    var isRealtime: Boolean = false
    var gameId: Long = 0
    var bet: Int = 0
    var isRandom: Boolean = false
    var isSuperGame: Boolean = false
    var bonusGame: BattleBonusGameModel? = null

    /**
     * Reads in the order writeToParcel writes; the !! on type is expected to hold because
     * writeToParcel always writes a non-null String there.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()!!
        userScore = parcel.readInt()
        opponentScore = parcel.readInt()
        coinsReturned = parcel.readInt()
        coins = parcel.readInt()
        winnerId = parcel.readInt()
        finishedUnexpected = parcel.readByte() != 0.toByte()
        victoriesCount = parcel.readInt()
        isRealtime = parcel.readByte() != 0.toByte()
        gameId = parcel.readLong()
        bet = parcel.readInt()
        isRandom = parcel.readByte() != 0.toByte()
        isSuperGame = parcel.readByte() != 0.toByte()
        // Uses BattleBonusGameModel's class loader so the nested model can be recreated through
        // its CREATOR; a null written by writeToParcel comes back as null.
        bonusGame = parcel.readParcelable(BattleBonusGameModel::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeInt(userScore)
        parcel.writeInt(opponentScore)
        parcel.writeInt(coinsReturned)
        parcel.writeInt(coins)
        parcel.writeInt(winnerId)
        parcel.writeByte(if (finishedUnexpected) 1 else 0)
        parcel.writeInt(victoriesCount)
        parcel.writeByte(if (isRealtime) 1 else 0)
        parcel.writeLong(gameId)
        parcel.writeInt(bet)
        parcel.writeByte(if (isRandom) 1 else 0)
        parcel.writeByte(if (isSuperGame) 1 else 0)
        // Writes the nested model through its own writeToParcel, or a null marker when bonusGame
        // is absent.
        parcel.writeParcelable(bonusGame, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android's Parcelable machinery can find it; it also holds the type
     * constants and the JSON factory.
     */
    companion object CREATOR : Parcelable.Creator<BattleFinishModel> {
        const val TYPE_FINISHED = "finished"
        const val TYPE_UNFINISHED = "unfinished"

        override fun createFromParcel(parcel: Parcel): BattleFinishModel {
            return BattleFinishModel(parcel)
        }

        override fun newArray(size: Int): Array<BattleFinishModel?> {
            return arrayOfNulls(size)
        }

        /**
         * Only type, both scores, coins, winner, the early flag and the game id are read;
         * bonusGame, bet, victoriesCount and the other flags keep their defaults.
         */
        fun parse(jsonObject: JSONObject?): BattleFinishModel? {
            // The negated type check also covers null, so a null argument returns null rather than
            // an empty model.
            if (jsonObject !is JSONObject) {
                return null
            }

            val finishModel = BattleFinishModel()
            finishModel.type = jsonObject.optString("type", TYPE_UNFINISHED)
            finishModel.userScore = jsonObject.optInt("user_score", 0)
            finishModel.opponentScore = jsonObject.optInt("opponent_score", 0)
            finishModel.coinsReturned = jsonObject.optInt("coins_returned", 0)
            finishModel.coins = jsonObject.optInt("coins", 0)
            finishModel.winnerId = jsonObject.optInt("winner_id", 0)
            // The JSON key "is_early" maps onto finishedUnexpected.
            finishModel.finishedUnexpected = jsonObject.optBoolean("is_early", false)
            // optLong without a default yields 0 when "game_id" is missing or not a number.
            finishModel.gameId = jsonObject.optLong("game_id")
            return finishModel
        }
    }
}
