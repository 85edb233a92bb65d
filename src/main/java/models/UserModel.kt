/*
 * Represents a user or group profile with names, photos, counters and UI flags, and is Parcelable
 * so it can be passed between components. Only id, the names, the three photo URLs and sex go
 * through the parcel; all other fields come back at their defaults. The companion doubles as the
 * Parcelable creator and holds helpers that build display names, profile links and follower
 * counts, and index user lists by id.
 */
package models

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import com.vk.quiz.api.ApiResponseParser
import org.json.JSONArray

class UserModel : Parcelable{

    var isHeader: Boolean = false
    var value: Int = 0

    // USER
    var id: Int = 0
    var firstName: String?=null
    var firstNameGen: String?=null
    var lastName: String?=null
    var nickname: String?=null
        get() {
            if (field==null || TextUtils.isEmpty(field)) return  firstName
            return  field
        }
    var photoSmall: String?=null
    var photoMedium: String?=null
    var photoBig: String?=null
    var sex: Int = 0
    var bdate: String?=null
    var isDeactivated: Boolean =false

    var country: String?=null
    var city: String?=null

    // Group
    var isGroup: Boolean = false
    var screenName: String?=null
    var domain: String?=null

    // Followers
    var friendsCount: Int = 0
    var followersCount: Int = 0
    var friendsOutgoingRequestsCount: Int = 0
    var membersCount: Int = 0

    // VideoLive
    var streamsCount: Int = 0
    var videoLiveLevel: Int = 0

    // Friend Requests
    var isRequestSent: Boolean = false

    var isFriendship: Boolean = false

    var isChecked: Boolean = false

    // Check if user ingame
    var isInGame: Boolean = false

    var isInvited: Boolean = false

    // Check if user is friend
    var isFriend: Boolean = false

    constructor() {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(firstName)
        dest.writeString(firstNameGen)
        dest.writeString(lastName)
        // Goes through the nickname getter, so a missing nickname is written as firstName and
        // comes back as a stored nickname after unparceling.
        dest.writeString(nickname)
        dest.writeString(photoSmall)
        // photoBig is written before photoMedium, and the Parcel constructor reads in the same
        // order; both sides must change together or values land in the wrong fields.
        dest.writeString(photoBig)
        dest.writeString(photoMedium)
        dest.writeInt(sex)
    }
    constructor(`in`: Parcel) {
        id = `in`.readInt()
        firstName = `in`.readString()
        firstNameGen = `in`.readString()
        lastName = `in`.readString()
        nickname = `in`.readString()
        photoSmall = `in`.readString()
        photoBig = `in`.readString()
        photoMedium = `in`.readString()
        sex = `in`.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserModel> {

        fun combineNameTrimmed(model: UserModel?): String {
            var result = ""
            if (model != null) {
                result = combineName(model)
            }
            // Names longer than 25 characters keep their first 25 plus "...", giving 28
            // characters; a null model gives "".
            if (result.length > 25) {
                result = result.substring(0, 25) + "..."
            }
            return result
        }

        fun combineName(model: UserModel?): String {
            var result = ""
            if (model?.firstName != null) {
                result = "" + model.firstName
            }
            // With a null firstName but a set lastName the result starts with a space, as in "
            // Lee".
            if (model?.lastName != null) {
                result = "$result ${model.lastName}"
            }
            return result
        }

        fun combineNameShort(model: UserModel?): String {
            var result = ""
            if (model?.firstName != null) {
                result = "" + model.firstName
            }
            if (!TextUtils.isEmpty(model?.lastName)) {
                // Adds the first letter of lastName and a dot, so firstName "Ann" and lastName
                // "Lee" give "Ann L.".
                result = result + " " + model?.lastName?.substring(0, 1) + "."
            }
            return result
        }

        fun combineNameGen(model: UserModel?): String {
            var result = ""
            // Prefers the firstNameGen form and otherwise firstName; the last name is never
            // included, and the result is cut like combineNameTrimmed.
            if (model?.firstNameGen != null) {
                result = "" + model.firstNameGen
            } else if (model?.firstName != null) {
                result = "" + model.firstName
            }
            if (result.length > 25) {
                result = result.substring(0, 25) + "..."
            }
            return result
        }

        fun combineUrlNoHttp(userModel: UserModel): String {
            var result = combineUrlBase(userModel, false)
            // The scheme-less link is cut to its first 20 characters plus "...".
            if (result.length > 20) {
                result = result.substring(0, 20) + "..."
            }
            return result
        }

        fun combineUrl(userModel: UserModel): String {
            return combineUrlBase(userModel, true)
        }

        private fun combineUrlBase(model: UserModel, https: Boolean): String {
            var result = ""
            if (https) {
                result = "https://"
            }
            // Domain wins over id; otherwise a positive id gives "vk.com/id<id>", and zero or a
            // negative id gives "vk.com/club" with the id negated, so id -5 gives "vk.com/club5".
            if (!TextUtils.isEmpty(model.domain)) {
                result = "${result}vk.com/${model.domain}"
            } else if (model.id > 0) {
                result = "${result}vk.com/id${model.id}"
            } else {
                result = "${result}vk.com/club${-model.id}"
            }
            return result
        }

        fun getFollowers(userModel: UserModel): Int {
            var result = 0
            // A negative id is treated as a group and returns membersCount; otherwise friends plus
            // followers, so 10 friends and 30 followers give 40.
            if (userModel.id < 0) {
                result = userModel.membersCount
            } else {
                result = userModel.friendsCount + userModel.followersCount
            }
            return result
        }

        fun getSubscriptions(userModel: UserModel): Int {
            var result = 0
            // For a negative id the branch is empty and 0 is returned; otherwise friends plus
            // outgoing friend requests.
            if (userModel.id < 0) {
            } else {
                result = userModel.friendsCount + userModel.friendsOutgoingRequestsCount
            }
            return result
        }

        fun listToMap(users: List<UserModel>): ArrayMap<Int, UserModel> {
            val result = ArrayMap<Int, UserModel>()
            // A later user with the same id replaces the earlier entry, so the map keeps the last
            // one for each id.
            for (user in users) {
                result.put(user.id, user)
            }
            return result
        }

        fun listToMap(array: JSONArray): ArrayMap<Int, UserModel> {
            // Parses the JSON array into users first, then indexes them with the list overload
            // above.
            val users = ApiResponseParser.parseUsers(array)
            return listToMap(users)
        }

        override fun createFromParcel(`in`: Parcel): UserModel {
            return UserModel(`in`)
        }

        override fun newArray(size: Int): Array<UserModel?> {
            return arrayOfNulls(size)
        }
    }
}
