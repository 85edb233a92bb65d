/*
 * Represents a battle topic with an id, name and image URL. It is built from JSON, from a Parcel
 * or from fixed defaults, and is written back to JSON or a Parcel. getEmojiURL derives a URL from
 * the id when url is empty. Companion helpers parse a JSONArray into an ordered list, or into an
 * ArrayMap keyed by topic id.
 */
package models.battle

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale

class BattleTopicModel(var id : Int,
                       val name : String,
                       val url: String) : Parcelable{

    /**
     * Uses id 1, a fixed name and an empty url, so getEmojiURL falls back to the id-based path.
     */
    constructor() : this(id = 1, name = "Чё?", url = "")

    /**
     * Reads id, name and url in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()) {
    }

    constructor(json: JSONObject) : this(
            json.optInt("id"),
            json.optString("name"),
            json.optString("url"))


    /**
     * An empty or null url is replaced by a fixed path built from the id, e.g. id 7 gives a path
     * ending in "/7.png". Locale.US keeps the digits ASCII.
     */
    fun getEmojiURL(): String {
        if (TextUtils.isEmpty(url)) {
            return String.format(Locale.US, "https://static.example/images/stream_quiz/topics/%d.png", id)
        }
        return url
    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("name", name)
        obj.put("url", url)
        return obj
    }

    /**
     * Any Throwable from building the JSON is swallowed and "{}" is returned.
     */
    override fun toString(): String {
        try {
            return toJSON().toString()
        } catch (th: Throwable) {
            return "{}"
        }

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BattleTopicModel> {
        override fun createFromParcel(parcel: Parcel): BattleTopicModel {
            return BattleTopicModel(parcel)
        }

        override fun newArray(size: Int): Array<BattleTopicModel?> {
            return arrayOfNulls(size)
        }

        @Throws(JSONException::class)
        fun buildListFromJSON(array: JSONArray): List<BattleTopicModel> {
            val list = ArrayList<BattleTopicModel>()
            val count = array.length()
            for (i in 0..count - 1) {
                val topicJson = array.getJSONObject(i)
                val topicModel = BattleTopicModel(topicJson)
                list.add(topicModel)
            }
            return list
        }

        /**
         * ArrayMap.put replaces an existing key, so with duplicate ids the last item in the list
         * wins.
         */
        fun listToMap(items: List<BattleTopicModel>): ArrayMap<Int, BattleTopicModel> {
            val map = ArrayMap<Int, BattleTopicModel>()
            for (item in items) {
                map.put(item.id, item)
            }
            return map
        }

        @Throws(JSONException::class)
        fun listToMap(array: JSONArray): ArrayMap<Int, BattleTopicModel> {
            val items = BattleTopicModel.buildListFromJSON(array)
            val map = ArrayMap<Int, BattleTopicModel>()
            for (item in items) {
                map.put(item.id, item)
            }
            return map
        }
    }
}
