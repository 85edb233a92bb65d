/*
 * Loads battle invitations with user photo fields and func_v 2 and stores profiles and topics in
 * SharedStore. It returns two lists: first the inbound invitations, then the current user's own
 * pending invitations, picked out of history. The current user id comes from the SDK access token.
 */
package app.net

import api.ApiRequest
import app.storage.SharedStore
import com.vk.sdk.VKAccessToken
import models.battle.BattleGameModel
import org.json.JSONArray
import org.json.JSONObject

class GetBattleInvitationsRequest : ApiRequest<Pair<ArrayList<BattleGameModel>, ArrayList<BattleGameModel>>>("execute.getBattleInvitations") {
    init {
        addParam("fields", "photo_50,photo_100,photo_200")
        addParam("func_v", 2)
    }

    override fun parse(json: JSONObject): Pair<ArrayList<BattleGameModel>, ArrayList<BattleGameModel>> = parseInvitations(json)

    fun parseInvitations(json: JSONObject): Pair<ArrayList<BattleGameModel>, ArrayList<BattleGameModel>> {
        val response = json.getJSONObject("response")
        SharedStore.instance.storeUsers(response.opt("profiles"))
        SharedStore.instance.storeBattleTopics(response.opt("topics"))

        // This is a var because a present invites object replaces the empty list; without that
        // object the first list stays empty.
        var battleInvitations = ArrayList<BattleGameModel>()
        val vkInvitations = ArrayList<BattleGameModel>()
        val currentUserId = VKAccessToken.currentToken().userId.toInt()

        val updatedInvitations = response.opt("history")
        // When history is absent or not an array, the second list comes back empty.
        if (updatedInvitations is JSONArray) {
            val models = BattleGameModel.buildListFromJSON(updatedInvitations, true)
            // Unfinished, non-realtime games sent by the current user that the opponent still has as an invitation
            for (model in models) {
                if (!model.finished &&
                    model.from_id == currentUserId &&
                    !model.isRealtime &&
                    model.opponentHasInvitation
                ) {
                    vkInvitations.add(model)
                }
            }
        }

        // Only the inbound array is read; getJSONArray throws if invites lacks it.
        if (response.opt("invites") is JSONObject) {
            val invites = response.getJSONObject("invites")
            val items = invites.getJSONArray("inbound")
            battleInvitations = BattleGameModel.buildListFromJSON(items, true)
        }

        return Pair(battleInvitations, vkInvitations)
    }
}
