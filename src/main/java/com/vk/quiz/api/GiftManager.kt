/*
 * Gives typed get and put calls for game data on top of the shared SharedStore singleton, storing
 * each model under its id or a fixed key. Lookups use getItem when the key is known and
 * QueryBuilder queries when matching on model fields. Counter changes read the cached
 * QuizGameInfoModel, change it in place and put it back, so getGameInfo must find a stored game
 * first. Writes of custom strings also clear TextCache.
 */
package com.vk.quiz.api

import app.storage.SharedStore
import com.vk.quiz.helpers.TextCache
import models.CoinGiftModel
import models.CoinRuleModel
import models.CustomStringModel
import models.DeviceRegisterModel
import models.GreetingModel
import models.QuizGameInfoModel
import models.StreamModel
import models.UserModel
import models.battle.BattleGameStatusModel
import models.battle.BattleStateModel

class GiftManager private constructor() {

    private object Holder {
        @JvmStatic
        val instance = GiftManager()
    }

    companion object QuizGameInfoFactory {
        val instance by lazy { Holder.instance }
    }

    /**
     * Every GiftManager call reads and writes this one shared store, so values put here are
     * visible to other SharedStore users too.
     */
    private val cache = SharedStore.instance

    fun getStream(streamId: String): StreamModel? {
        return cache.getItem(StreamModel::class.java, streamId)
    }

    fun putStream(streamModel: StreamModel) {
        // Throws NullPointerException if the stream has no id.
        cache.put(streamModel.id!!, streamModel)
    }
    
    fun getUser(id: Int): UserModel? {
        return cache.getItem(UserModel::class.java, id)
    }

    fun putUsers(users: List<UserModel>?) {
        if (users == null) {
            return
        }
        users.forEach { putUser(it) }
    }

    fun putUser(user: UserModel?) {
        if (user == null) return
        cache.put(user.id, user)
    }

    fun getDeviceRegister(): DeviceRegisterModel? {
        return cache.getItem(DeviceRegisterModel::class.java, 0)
    }

    fun putDeviceRegister(device: DeviceRegisterModel?) {
        if (device == null) return
        cache.put(device.id, device)
    }

    fun putGameInfo(game: QuizGameInfoModel?) {
        game ?: return
        cache.put(game.id, game)
    }

    fun getGameInfo(): QuizGameInfoModel? {
        return cache.getItem<QuizGameInfoModel>(QuizGameInfoModel::class.java, "game_info")
    }

    /**
     * Keeps rules of the given type whose range contains points: with lowerBorder 20, upperBorder
     * 100 and points 50, both 100 >= 50 and 20 <= 50 hold, so the rule matches. The model's fields
     * must be declared Int on CoinRuleModel itself for these comparisons to pass.
     */
    fun getCoinRule(type: String, points: Int): CoinRuleModel? {
        return cache
                .query(CoinRuleModel::class.java)
                .whereEquals("type", type)
                .whereGreaterOrEqual("upperBorder", points)
                .whereLessOrEqual("lowerBorder", points)
                .findFirst()
    }

    fun putCoinRules(coinRules: List<CoinRuleModel>?) {
        coinRules ?: return
        coinRules.forEach { cache.put(it.id, it) }
    }

    fun setCoinsCount(count: Int) {
        // Throws if no game info is cached; getItem returns the stored object, so the change lands
        // on the cached model before putGameInfo stores it again.
        val game = getGameInfo()!!
        game.coinsCount = count
        putGameInfo(game)
    }

    fun addLife() {
        val game = getGameInfo()!!
        game.livesCount++
        putGameInfo(game)
    }

    fun addFriendsHelp() {
        val game = getGameInfo()!!
        game.friendsHelpCount++
        putGameInfo(game)
    }

    fun useFriendsHelp() {
        val game = getGameInfo()!!
        game.friendsHelpCount--
        game.friendsHelpUsed = true
        putGameInfo(game)
    }

    fun getCustomString(key: String): CustomStringModel? {
        return cache.query(CustomStringModel::class.java)
                .whereEquals("key", key)
                .findFirst<CustomStringModel>()
    }

    /**
     * TextCache is cleared before the new string is stored, on every single write.
     */
    fun putCustomString(key: String, string: String) {
        TextCache.getInstance().clear()
        cache.put(key, CustomStringModel(key, string))
    }

    fun putCustomStrings(customStrings: List<CustomStringModel>?) {
        customStrings ?: return
        TextCache.getInstance().clear()
        customStrings.forEach { cache.put(it.key!!, it) }
    }

    fun putCoinGifts(coinGifts: List<CoinGiftModel>?) {
        coinGifts ?: return
        coinGifts.forEach { cache.put(it.id, it) }
    }

    fun getCoinGift(id: Int): CoinGiftModel? {
        // Matches on the declared id field, which must be an Int to compare equal with the Int
        // argument.
        return cache.query(CoinGiftModel::class.java)
                .whereEquals("id", id)
                .findFirst<CoinGiftModel>()
    }

    fun getAnytimeCoinGifts(): List<CoinGiftModel>? {
        return cache.query(CoinGiftModel::class.java)
                .whereEquals("isAnytime", false)
                .findAll<CoinGiftModel>()
    }

    fun putGreetings(greetings: List<GreetingModel>?) {
        greetings ?: return
        greetings.forEach { cache.put(it.id, it) }
    }

    fun putBattleGameStatus(status: BattleGameStatusModel?) {
        status ?: return
        cache.put(status.id, status)
    }

    fun putBattleState(state: BattleStateModel?) {
        state ?: return
        // The fixed key means only the latest battle state is kept; each call replaces the one
        // before.
        cache.put("BATTLE_STATE_MODEL", state)
    }
}
