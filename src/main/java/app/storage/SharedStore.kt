/*
 * Keeps an in-memory cache of model objects, grouped first by the runtime class of each value and
 * then by a key, and answers simple field queries over it. put and getItem lock the single store
 * instance, and QueryBuilder snapshots a class's values under that same lock before filtering
 * them. A query applies its rules in order, each Rule reading a field by reflection and nulling
 * out the entries that fail, so the result is the entries that pass all rules. The JSON helpers
 * parse arrays into models and store them by id.
 */
package app.storage

import android.support.v4.util.ArrayMap
import com.vk.quiz.api.ApiResponseParser
import models.UserModel
import models.battle.BattleTopicModel
import org.json.JSONArray
import java.lang.reflect.Field

/**
 * Splitted cache for various types
 */
class SharedStore private constructor() {

    /**
     * The companion's lazy instance reads this holder, so all callers share one store, and its
     * monitor is the lock that both getItem/put and QueryBuilder use.
     */
    private object Holder {
        @JvmStatic
        val instance = SharedStore()
    }

    /**
     * Looks up the map for exactly itemClass, so a value stored as a subclass is not found under
     * its parent class. Keys compare by equals, so Int 5 and Long 5 are different keys.
     */
    @Synchronized
    fun <T> getItem(itemClass: Class<*>, key: Any): T? {
        val typeCache = SharedStore.typeCache[itemClass] ?: return null
        return typeCache[key] as T?
    }

    @Synchronized
    fun put(key: Any, value: Any?) {
        // Null values are dropped silently, so put cannot be used to remove an entry.
        if (value == null) return
        // The bucket is chosen by the value's runtime class, and a second put with an equal key
        // replaces the earlier value.
        val valueClass = value.javaClass
        var typeCache: ArrayMap<Any, Any>? = SharedStore.typeCache[valueClass]
        if (typeCache == null) {
            typeCache = ArrayMap()
            SharedStore.typeCache[valueClass] = typeCache
        }
        typeCache.put(key, value)
    }

    fun query(className: Class<*>): QueryBuilder {
        return QueryBuilder(className)
    }

    /**
     * Input that is not a JSONArray is ignored; each element must be a JSON object or
     * getJSONObject throws partway, leaving the topics before it already stored.
     */
    fun storeBattleTopics(obj: Any?) {
        if (obj is JSONArray) {
            val array = obj
            for (i in 0 until array.length()) {
                val jsonTopic = array.getJSONObject(i)
                val topic = BattleTopicModel(jsonTopic)
                put(topic.id, topic)
            }
        }
    }

    fun getBattleTopic(id: Int): BattleTopicModel {
        var battleTopic = getItem<BattleTopicModel>(BattleTopicModel::class.java, id)
        // A missing topic yields a fresh placeholder with only id set, which is returned but not
        // stored.
        if (battleTopic == null) {
            battleTopic = BattleTopicModel()
            battleTopic.id = id
        }
        return battleTopic
    }

    fun storeUsers(handle: Any?) {
        if (handle is JSONArray) {
            val users = ApiResponseParser.parseUsers(handle)
            users.forEach { put(it.id, it) }
        }
    }

    fun getUser(id: Int): UserModel {
        var user = getItem<UserModel>(UserModel::class.java, id)
        // A missing user becomes a placeholder named "DELETED DELETED"; it is not put into the
        // cache, so later lookups build a new one.
        if (user == null) {
            user = UserModel()
            user.id = id
            user.firstName = "DELETED"
            user.lastName = "DELETED"
        }
        return user
    }

    class QueryBuilder(className: Class<*>) {
        /**
         * The class bucket is captured once here, so if no value of that class has been stored
         * yet, findFirst and findAll return null even after later puts.
         */
        private val typeCache = synchronized(SharedStore.instance) { SharedStore.typeCache[className] }
        private val rules= ArrayList<Rule>()

        fun whereEquals(key: Any, value: Any): QueryBuilder {
            rules.add(Rule(key, value, Rule.EQUAL))
            return this
        }

        fun whereLessOrEqual(key: Any, value: Any): QueryBuilder {
            rules.add(Rule(key, value, Rule.LESS_EQUAL))
            return this
        }

        fun whereGreaterOrEqual(key: Any, value: Any): QueryBuilder {
            rules.add(Rule(key, value, Rule.GREATER_EQUAL))
            return this
        }

        /**
         * Each rule nulls failing slots in the same array, so after the last rule only entries
         * that matched every rule remain.
         */
        tailrec private fun applyRules(array: Array<Any?>?, index: Int = 0): Array<Any?>? {
            if (array != null && index < rules.size) {
                rules[index].filter(array)
                return applyRules(array, index + 1)
            }
            return array
        }

        @Synchronized
        fun <T> findFirst(): T? {
            if (typeCache == null) return null
            // Copies the values under the store's lock so filtering, which overwrites slots, never
            // touches the live map.
            val array = synchronized(SharedStore.instance) { typeCache.values.toTypedArray<Any?>() }
            val filteredArray = applyRules(array) ?: return null
            // Returns the first surviving value in the map's iteration order, which is not
            // insertion order.
            for (value in filteredArray) {
                if (value != null) {
                    return value as T
                }
            }
            return null
        }

        @Synchronized
        fun <T> findAll(): ArrayList<T>? {
            if (typeCache == null) return null
            val array = synchronized(SharedStore.instance) { typeCache.values.toTypedArray<Any?>() }
            // An empty list means the class exists but nothing matched; null means no bucket
            // existed when the builder was made.
            val filteredArray = applyRules(array) ?: return null
            val results = ArrayList<T>()
            for (value in filteredArray) {
                if (value != null) {
                    results.add(value as T)
                }
            }
            return results
        }
    }

    private class Rule(private val key: Any, private val value: Any, private val ruleType: Byte) {

        companion object {
            const val EQUAL = 1.toByte()
            const val GREATER = 2.toByte()
            const val LESS = 3.toByte()
            const val GREATER_EQUAL = 4.toByte()
            const val LESS_EQUAL = 5.toByte()
            const val NOT_EQUAL = 6.toByte()
        }

        /**
         * Both values must have the same boxed type: an Int field compared with a Long value is
         * false and the entry is removed.
         */
        private fun matches(aValue: Any?, bValue: Any?): Boolean {
            fun matchesNumber(a: Int, b: Int): Boolean {
                return when (ruleType) {
                    EQUAL -> a == b
                    GREATER -> a > b
                    LESS -> a < b
                    GREATER_EQUAL -> a >= b
                    LESS_EQUAL -> a <= b
                    NOT_EQUAL -> a != b
                    else -> false
                }
            }

            fun matchesLong(a: Long, b: Long): Boolean {
                return when (ruleType) {
                    EQUAL -> a == b
                    GREATER -> a > b
                    LESS -> a < b
                    GREATER_EQUAL -> a >= b
                    LESS_EQUAL -> a <= b
                    NOT_EQUAL -> a != b
                    else -> false
                }
            }

            fun matchesString(a: String, b: String): Boolean {
                return when (ruleType) {
                    EQUAL -> a == b
                    NOT_EQUAL -> a != b
                    else -> false
                }
            }

            fun matchesBoolean(a: Boolean, b: Boolean): Boolean {
                return when (ruleType) {
                    EQUAL -> a == b
                    NOT_EQUAL -> a != b
                    else -> false
                }
            }

            return when (ruleType) {
                EQUAL, NOT_EQUAL -> {
                    when {
                        aValue is Int && bValue is Int -> matchesNumber(aValue, bValue)
                        aValue is Long && bValue is Long -> matchesLong(aValue, bValue)
                        aValue is String && bValue is String -> matchesString(aValue, bValue)
                        aValue is Boolean && bValue is Boolean -> matchesBoolean(aValue, bValue)
                        else -> false
                    }
                }
                // Ordering rules accept only Int or Long pairs, so a String or Boolean with
                // GREATER and similar yields false.
                GREATER, LESS, GREATER_EQUAL, LESS_EQUAL -> {
                    when {
                        aValue is Int && bValue is Int -> matchesNumber(aValue, bValue)
                        aValue is Long && bValue is Long -> matchesLong(aValue, bValue)
                        else -> false
                    }
                }
                else -> false
            }
        }

        fun filter(list: Array<Any?>) {
            for ((index, item) in list.withIndex()) {
                if (item == null) continue
                try {
                    // getDeclaredField sees only fields declared on the item's own class; a
                    // missing field throws, is printed and the item is kept.
                    val field: Field? = item.javaClass.getDeclaredField(key as String)
                    field!!.isAccessible = true
                    // a null field value throws here and leaves the item in place
                    val fieldVal: Any = field[item]
                    // The field value is the left operand, so GREATER_EQUAL with value 50 keeps an
                    // item whose field is 100 (100 >= 50).
                    if (!matches(fieldVal, value)) {
                        list[index] = null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * Outer map from value class to a per-class map from key to value; shared by every access
         * path and guarded by the instance's monitor.
         */
        private val typeCache = ArrayMap<Class<*>, ArrayMap<Any, Any>>()

        val instance by lazy { Holder.instance }
    }
}
