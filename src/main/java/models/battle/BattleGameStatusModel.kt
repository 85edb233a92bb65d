/*
 * Parses a game status object from the server into mutable fields, all in the init block. Plain
 * values use opt defaults. A few index and id fields are taken only when the raw value is an Int,
 * and nested "topic" and "from_user" objects become a BattleTopicModel and a UserModel only when
 * present and non-null.
 */
package models.battle

import com.vk.quiz.api.ApiResponseParser
import models.UserModel
import org.json.JSONObject

class BattleGameStatusModel(json : JSONObject) {
    var isRandom : Boolean = false
    var lastQuestionAnswered: Boolean = false
    var id: Long = 0
    var currentQuestionInd : Int = 0
    var lastAnswerInd : Int = 0
    var opponentId : Int = 0
    var winnerId : Int = 0
    var time : Long = 0
    var questionsCount: Int = 0
    var isRealtime: Boolean = false
    var finished : Boolean = false
    var leaved: Boolean = false
    var bet: Int = 0
    var topicId: Int = 0
    var seen: Boolean = false
    var battleTopicModel: BattleTopicModel? = null
    var fromUser : UserModel? = null
    var opponentHasInvite = false
    var isSupergame : Boolean = false
    init {
        id = json.optLong("id")

        // opt returns the raw value; anything not an Int (null, a string, a Long or Double) leaves
        // the default 0.
        val currentQuestionIndObject = json.opt("current_question_ind")
        if(currentQuestionIndObject is Int){
            currentQuestionInd = currentQuestionIndObject
        }

        val lastAnsweredIndObject = json.opt("last_answered_ind")
        if(lastAnsweredIndObject is Int){
            lastAnswerInd = lastAnsweredIndObject
        }

        val opponentIdObject = json.opt("opponent_id")
        if(opponentIdObject is Int){
            opponentId = opponentIdObject
        }

        // isNull is true both for a missing key and for JSON null, and either case keeps winnerId
        // at 0.
        if(json.isNull("winner_id").not()){
            winnerId = json.optInt("winner_id")
        }

        time = json.optLong("time")
        questionsCount = json.optInt("questions_count")
        isRealtime = json.optBoolean("is_realtime")
        finished = json.optBoolean("finished")
        // The server key is "left"; it is stored in leaved.
        leaved = json.optBoolean("left")
        bet = json.optInt("bet")
        topicId = json.optInt("topic_id")
        seen = json.optBoolean("seen")
        // battleTopicModel and fromUser stay null unless the key holds a non-null value.
        if (json.isNull("topic").not()) {
            val topicJson = json.optJSONObject("topic")
            battleTopicModel = BattleTopicModel(topicJson)
        }
        if (json.isNull("from_user").not()) {
            val fromUserJson = json.optJSONObject("from_user")
            fromUser = ApiResponseParser.parseUser(fromUserJson)
        }
        opponentHasInvite = json.optBoolean("opponent_has_invitation", false)
        // isSupergame is assigned only when "is_bonus" exists; otherwise it keeps false.
        if (json.has("is_bonus")) {
            isSupergame = json.optBoolean("is_bonus")
        }
    }

}
