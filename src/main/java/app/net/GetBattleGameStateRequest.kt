/*
 * Fetches the current battle state, sending the ad id and func_v 2, and spreads the reply into
 * shared caches. Emojis go into SharedStore first. The state is then parsed, matched with its
 * topic and opponent, and stored in QuizGameInfoFactory before being returned, so the factory
 * holds the same model object this request hands back.
 */
package app.net

import api.ApiClient
import api.ApiRequest
import app.storage.SharedStore
import com.vk.quiz.api.GiftManager.QuizGameInfoFactory
import com.vk.quiz.api.ApiResponseParser
import com.vk.quiz.helpers.QuizUtils
import models.battle.BattleEmoji
import models.battle.BattleStateModel
import models.battle.BattleTopicModel
import org.json.JSONObject

class GetBattleGameStateRequest : ApiRequest<BattleStateModel>("execute.getBattleGameState") {
    init {
        addParam("device_id", ApiClient.fetchAdId())
        addParam("func_v", 2)
    }

    override fun parse(json: JSONObject): BattleStateModel = parseGameState(json)

    fun parseGameState(json: JSONObject): BattleStateModel {
        QuizUtils.noop(json.toString())
        val response = json.getJSONObject("response")

        // Every emoji is cached in SharedStore under its id before the state itself is parsed.
        val emojis = response.optJSONArray("emojis")
        val emojiCount = emojis.length()
        for (index in 0 until emojiCount) {
            val emoji = emojis.optJSONObject(index)
            val emojiId = emoji.optInt("id")
            val emojiUrl = emoji.optString("url")
            val emojiModel = BattleEmoji(emojiId, emojiUrl)
            SharedStore.instance.put(emojiModel.id, emojiModel)
        }

        val battleStateModel = ApiResponseParser.parseBattleState(response.optJSONObject("state"))
        val topics = response.optJSONArray("topics")
        val topicCount = topics.length()
        // Attach the topic of the current game, if there is one
        for (index in 0 until topicCount) {
            val topic = topics.getJSONObject(index)
            val topicModel = BattleTopicModel(topic)
            // A state without a battleGameModel matches no topic and keeps topicModel unset;
            // otherwise the loop stops at the first topic whose id equals topic_id.
            if (battleStateModel.battleGameModel != null && topicModel.id == battleStateModel.battleGameModel!!.topic_id) {
                battleStateModel.topicModel = topicModel
                break
            }
        }

        // isNull is true both for an absent key and for a JSON null, so opponent is left untouched
        // in either case.
        if (!response.isNull("opponent")) {
            battleStateModel.opponent = ApiResponseParser.parseUser(response.optJSONObject("opponent"))
        }

        QuizGameInfoFactory.instance.putBattleState(battleStateModel)
        return battleStateModel
    }
}
