/*
 * Holds a mutable snapshot of one user's quiz game state: balance, lives, help usage, profile
 * names and photos, leaderboards, gifts, battle data and feature flags. Most fields are plain
 * properties with defaults that callers read and overwrite freely. The two leaderboards can only
 * be replaced together through setLeaderBoard. The large photo is read through getPhoto400, which
 * falls back to the small one. Extra values go into a key-value map that is created on the first
 * setCustomVar.
 */
package models

import android.text.TextUtils
import android.util.SparseIntArray
import models.battle.BattleBonusGameModel
import models.battle.BattleGameModel
import models.onboarding.OnboardModel

class QuizGameInfoModel {
    /**
     * Fixed key shared by every instance; as a val it cannot be reassigned.
     */
    val id = "game_info"

    var isClosed: Boolean = false
    var status = "none"
    var balance: Int = 0
    var livesUsed: Int = 0
    var livesCount: Int = 0
    var friendsHelpUsed: Boolean = false
    var friendsHelpCount: Int = 0
    var rating: Int = 0
    var gameID: Int = 0
    var userID: Int = 0
    var firstName: String? = null
    var lastName: String? = null
    /**
     * Kept private so reads go through getPhoto400 and its fallback to photo200.
     */
    private var photo400: String? = null
    var photo200: String? = null
    var sex: Int = 0
    var invites: Int = 0
    var coinsCount: Int = 0
    var currentQuestionID: Int = 0
    var startTime: Long = 0
    var prize: Int = 0
    var isCoinPromoEnabled: Boolean = false
    var inGame: Int = 0
    var ownerId: Int = 0
    var isCamera: Boolean = false

    var customStringModels: List<CustomStringModel>? = null

    var lastAnswerQuestionID: Int = 0
    var lastAnswerAnswerID: Int = 0

    var isNeedUpdate: Boolean = false
    var serverTime: Long = 0
    var tutorialVideoURL: String? = null
    var videoId: Int = 0
    var dailyRewardCurrentDay: Int = 0

    var me: UserModel? = null

    var friendsList: ArrayList<Int>? = null
    var friends: SparseIntArray? = null

    var greetingModels: List<GreetingModel>? = null

    var weekLeaderBoard: List<UserModel>? = null
        /**
         * The private setter means both leaderboards change only in one setLeaderBoard call, so
         * they cannot be set one without the other.
         */
        private set
    var allLeaderBoard: List<UserModel>? = null
        private set

    var promoActionsHashMap: HashMap<String, PromoAction>? = null

    var coinRuleModels: List<CoinRuleModel>? = null

    var coinGiftModels: List<CoinGiftModel>? = null
    var anytimeGiftModels: List<CoinGiftModel>? = null

    var questionsCount: Int = 0

    var battleLeaderboards: List<BattleLeaderboard>? = null
    var battleBonusGameModel: BattleBonusGameModel? = null
    var battleInvites: List<BattleGameModel>? = null

    var onboardModels: List<OnboardModel>? = null

    var isMoscowUser: Boolean = false
    var isNewLeaderboard: Boolean = false
    /**
     * Defaults to true, unlike most flags here; battlePostShared below also starts true.
     */
    var isNoQuestions: Boolean = true
    var isAnytimeEnabled: Boolean = false

    var isQuestionLast: Boolean = false

    var battlePostShared: Boolean = true

    var isTrainActivity: Boolean = false

    fun setLeaderBoard(weekLeaderBoard: List<UserModel>, allLeaderBoard: List<UserModel>) {
        this.weekLeaderBoard = weekLeaderBoard
        this.allLeaderBoard = allLeaderBoard
    }

    // Falls back to the smaller photo when no large one is set
    fun getPhoto400(): String? {
        // TextUtils.isEmpty treats null and "" alike, so photo400 = "" returns photo200, which may
        // itself be null.
        return if (TextUtils.isEmpty(photo400)) {
            photo200
        } else {
            photo400
        }
    }

    fun setPhoto400(photo400: String?) {
        this.photo400 = photo400
    }

    /**
     * Stays null until the first setCustomVar, so getCustomVar returns null both before any set
     * and for a missing key.
     */
    private var customVars: HashMap<String, Any>? = null

    fun setCustomVar(key: String, value: Any) {
        if (customVars == null)
            customVars = HashMap()

        // Putting an existing key replaces its earlier value; the map was created just above when
        // absent.
        customVars!![key] = value
    }

    fun getCustomVar(key: String): Any? {
        return if (customVars == null)
            null
        else
            customVars!![key]
    }
}
