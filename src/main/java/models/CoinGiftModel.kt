package models

import android.os.Parcel
import android.os.Parcelable

/**
 * A gift bought with coins (a life, a friend hint, a battle prize...). The shop lists also hold
 * header (viewType 2) and spacer (viewType 3) rows of this class; parsed gifts have viewType 1.
 */
class CoinGiftModel : Parcelable {
    var id: Int = 0
    var image: String? = null
    var price: Int = 0
    var name: String? = null
    var description: String? = null
    var fullDescription: String? = null
    var type: String? = null
    var confirmText: String? = null
    var viewType: Int = 0
    var isAnytime: Boolean = false

    constructor()

    /**
     * Read order must match writeToParcel.
     */
    constructor(parcel: Parcel) {
        id = parcel.readInt()
        image = parcel.readString()
        price = parcel.readInt()
        name = parcel.readString()
        description = parcel.readString()
        fullDescription = parcel.readString()
        type = parcel.readString()
        confirmText = parcel.readString()
        viewType = parcel.readInt()
        isAnytime = parcel.readInt() == 1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(image)
        dest.writeInt(price)
        dest.writeString(name)
        dest.writeString(description)
        dest.writeString(fullDescription)
        dest.writeString(type)
        dest.writeString(confirmText)
        dest.writeInt(viewType)
        dest.writeInt(if (isAnytime) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CoinGiftModel> {
        override fun createFromParcel(parcel: Parcel): CoinGiftModel {
            return CoinGiftModel(parcel)
        }

        override fun newArray(size: Int): Array<CoinGiftModel?> {
            return arrayOfNulls(size)
        }
    }
}
