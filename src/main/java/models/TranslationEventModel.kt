/*
 * Holds one feed event whose kind is given by type, matched against the companion constants;
 * comment, question, answer, winner, friend and promo fields are filled as that kind needs.
 * Assigning type also stamps timestamp with the current time. Up to three answers live in fixed
 * slots addressed by position 0 to 2 through setAnswer, getAnswer and getAnswerId.
 */
package models

import org.json.JSONObject

class TranslationEventModel {

    var mainAppUserId: Int = 0
    var presentId: Int = 0
    var userId: Int = 0
    var timestamp: Long = 0
    var type: Int = 0
    get
    set(value) {
        timestamp = System.currentTimeMillis()
        field = value
    }
    var commentText: String? = null
    var commentTextHtml: String? = null
    var commentId: Int = 0
    var commentDate: Int = 0
    var userModel: UserModel? = null
    var isSpecial: Boolean = false
    var isMention: Boolean = false
    var questionId: Int = 0
    var questionText: String? = null

    var correctAnswerId: Int = 0

    var isNoLives: Boolean = false
    var isLastQuestion: Boolean = false
    var isFirstQuestion: Boolean = false

    // Answer data
    private var answer1Id: Int = 0
    private var answer1: String? = null
    var answer1Users: Int = 0
        private set
    private var answer2Id: Int = 0
    private var answer2: String? = null
    var answer2Users: Int = 0
        private set
    private var answer3Id: Int = 0
    private var answer3: String? = null
    var answer3Users: Int = 0
        private set

    var winners: ArrayList<UserModel>? = null
    var qrFriend: SQFriend? = null
        private set
    var promoAction: PromoAction? = null

    var questionEndTime: Long = 0

    var isEmittedByApp: Boolean = false

    var viewCount: Int = 0

    var isImTranslating: Boolean = false


    /**
     * qrFriend has a private setter, so this is the only way to set it from outside; it takes
     * whatever SQFriend.parse returns for the object.
     */
    fun parseQRFriend(jsonObject: JSONObject) {
        qrFriend = SQFriend().parse(jsonObject)
    }

    /**
     * Positions outside 0..2 match no branch and are silently ignored. For example setAnswer("A",
     * 7, 120, 1) fills the second slot, so getAnswer(1) is "A", getAnswerId(1) is 7 and
     * answer2Users is 120.
     */
    fun setAnswer(answer: String, id: Int, users: Int, position: Int) {
        when (position) {
            0 -> {
                answer1Id = id
                answer1 = answer
                answer1Users = users
            }
            1 -> {
                answer2Id = id
                answer2 = answer
                answer2Users = users
            }
            2 -> {
                answer3Id = id
                answer3 = answer
                answer3Users = users
            }
        }
    }

    fun getAnswer(position: Int): String? {
        when (position) {
            0 -> return answer1
            1 -> return answer2
            2 -> return answer3
            else -> return null
        }

    }

    fun getAnswerId(position: Int): Int {
        when (position) {
            0 -> return answer1Id
            1 -> return answer2Id
            2 -> return answer3Id
            else -> return 0
        }

    }

    companion object {
        const val FRIENED_ENTER = 1
        const val COMMENT = 2
        const val COMMENT_SPECIAL = 3
        const val VIEW = 4
        const val FOLLOW = 11
        const val QUESTION = 13
        const val QUESTION_GAME_STOP = 14
        const val QUESTION_ANSWER_RIGHT = 15
        const val QUESTION_WINNERS = 16
        const val QUESTION_ELIMINATED = 17
        const val QUESTION_FRIEND_ANSWER = 18
        const val QUESTION_PROMO=19
    }
}
