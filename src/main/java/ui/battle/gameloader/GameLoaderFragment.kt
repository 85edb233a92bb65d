/*
 * Drives the waiting screen before a battle: it reads prize, opponent, bonus game, game id and
 * flags from its arguments, then on every resume starts either a random-opponent poll or the
 * friend invitation path. Both paths end in requestGame, which repeats a StartGameRequest until it
 * succeeds, then opens GameFragment and removes this and several other scenes. Each in-flight
 * request and the single delayed pollRunnable are kept in fields, so a new attempt cancels the
 * previous one and onStop can cancel them all. The companion's show uses the bonus game model to
 * decide whether to start the fragment at once or first show a dialog whose buttons start it
 * later.
 */
package ui.battle.gameloader

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.net.PollRandomGameRequest
import app.net.SendInvitationRequest
import app.net.StartGameRequest
import app.net.StopPhantomBattleRequest
import app.storage.SharedStore
import com.vk.quiz.Ids
import com.vk.quiz.R
import com.vk.quiz.api.GiftManager
import com.vk.quiz.api.SceneService
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.AlertDialogWrapper.DialogBuilder
import core.isPackageInstalled
import kit.KitFragment
import models.UserModel
import models.battle.BattleBonusGameModel
import models.battle.BattlePrizeModel
import ui.battle.gameloader.friend.OpponentTimerView
import ui.battle.gameloader.random.RandomUsersView
import ui.battle.questions.GameFragment

/**
 * Implements OnClickListener only to close the screen; all other work is driven by lifecycle
 * callbacks and request callbacks.
 */
class GameLoaderFragment : KitFragment(), View.OnClickListener {

    /**
     * Set to true by OpponentTimerListener when the timer ends or start is pressed; from then on
     * requestGame sends setBusy as false whatever its caller passed.
     */
    internal var opponentReady = false

    private var opponent: UserModel? = null
    private var prize: BattlePrizeModel? = null
    private var bonusGame: BattleBonusGameModel? = null
    /**
     * Holds the StopPhantomBattleRequest started by scheduleNextQuestion, kept so the next call or
     * onStop can cancel it.
     */
    private var questionTimer: StopPhantomBattleRequest? = null
    private var randomSearch: PollRandomGameRequest? = null
    private var gameStatusRequest: StartGameRequest? = null
    private var joinRequest: SendInvitationRequest? = null
    private var isRandom: Boolean = false
    private var noPrize: Boolean = false
    /**
     * Both counters grow across the fragment's whole life and nothing here resets them, so the
     * limits of 3 and 100 also count attempts made before a stop and resume.
     */
    private var questionRetries: Int = 0
    private var randomRetries: Int = 0
    private val sceneService = SceneService.getInstance()
    /**
     * Handler() with no Looper binds to the looper of the thread that creates the fragment, so the
     * posted polls run on that thread.
     */
    private val handler = Handler()
    /**
     * At most one delayed poll is pending: each schedule method removes the previous runnable
     * before posting a new one.
     */
    private var pollRunnable: Runnable? = null
    /**
     * Stays -1 until onCreate reads "game_id", where a missing key gives 0; both values fail the
     * positive check in requestFriendGame and lead to an invitation.
     */
    private var gameId: Long = -1

    override fun createContentView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with a null parent, so the layout_* attributes on the XML root are not applied
        // at this point.
        return inflater.inflate(R.layout.game_loader_fragment, null, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each parcelable is read only when its key is present and otherwise stays null; the
        // boolean flags fall back to false.
        val args = arguments
        if (args != null) {
            if (args.containsKey("game_prize")) {
                prize = args.getParcelable("game_prize")
            }

            if (args.containsKey("opponent")) {
                opponent = args.getParcelable("opponent")
            }

            if (args.containsKey("bonus_game")) {
                bonusGame = args.getParcelable("bonus_game")
            }

            isRandom = args.getBoolean("is_random")
            gameId = args.getLong("game_id")
            noPrize = args.getBoolean("no_prize")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only random games get the RandomUsersView overlay; friend games add an OpponentTimerView
        // later, from requestOpponentTimer.
        if (isRandom) {
            val main: FrameLayout? = view.findViewById(Ids.ViewIds.main_layout)
            main?.let {
                val usersView = RandomUsersView(context!!)
                usersView.bonusGameModel = bonusGame
                usersView.forceNoPrize = noPrize
                // The bonus game model is put into SharedStore as well as on the view; it may be
                // null when show received no model.
                SharedStore.instance.put("bonus_game_model", usersView.bonusGameModel)
                usersView.buildLayout()
                it.addView(usersView)
            }
        }
    }

    override fun onClick(click: View) {
        when (click.id) {
            // Only the close view finishes the screen; clicks on any other id are ignored.
            R.id.close -> finishScreen()
            else -> {
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // ADJUST_NOTHING holds only while the screen is started; onStop puts back ADJUST_PAN.
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the screen restarts the search that onStop
        // cancelled.
        startOpponentSearch()
    }

    override fun onStop() {
        super.onStop()

        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Cancels each in-flight request and removes the pending poll, so a stopped fragment sends
        // no further requests from their callbacks.
        if (randomSearch != null) {
            randomSearch!!.cancel()
        }
        if (gameStatusRequest != null) {
            gameStatusRequest!!.cancel()
        }

        if (joinRequest != null) {
            joinRequest!!.cancel()
        }

        if (questionTimer != null) {
            questionTimer!!.cancel()
        }

        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable)
        }
    }

    private fun startOpponentSearch() {
        if (isRandom) {
            val progress: ProgressBar? = view?.findViewById(Ids.ViewIds.progress_bar)
            progress?.visibility = View.GONE
            requestRandomOpponent()
        } else {
            requestFriendGame()
        }
    }

    /**
     * This is the friend path. A positive game id goes straight to the status
     * poll; anything else sends an invitation.
     */
    private fun requestFriendGame() {
        if (gameId > 0) {
            requestGame(gameId, true, 0)
        } else {
            requestBattleGame()
        }
    }

    private fun requestOpponentTimer() {
        // The timer is added only for a fresh invitation (no positive game id) with a known
        // opponent; its listener later sets opponentReady.
        if (gameId <= 0 && opponent != null) {
            val timerView = OpponentTimerView(context!!)
            timerView.setOpponent(opponent)
            val main: FrameLayout? = view?.findViewById(Ids.ViewIds.main_layout)
            main?.addView(timerView)
            timerView.listener = OpponentTimerListener(timerView, this)
        }
    }

    private fun requestBattleGame() {
        if (joinRequest != null) {
            joinRequest!!.cancel()
        }
        // Any earlier invitation has just been cancelled; a missing opponent sends id 0, while a
        // missing prize sends null bet and id.
        joinRequest = SendInvitationRequest(prize?.bet, prize?.id, opponent?.id ?: 0)
        joinRequest?.executeAsync({
            // The id returned by the invitation starts the status poll with setBusy true and no
            // retries counted, and the opponent timer is shown beside it.
            requestGame(it.id, true, 0)
            requestOpponentTimer()
        }, {
            QuizUtils.noop(it.toString())

            // Code 9 closes the screen, 2212 shows the already-invited dialog and closes, and 2214
            // goes to scheduleNextQuestion; any other code is only logged, and nothing further is
            // scheduled.
            when (it.errorCode) {
                9 -> {
                    finishScreen()
                }
                2212 -> {
                    DialogBuilder(activity)
                            .setTitle(R.string.friend_already_invited_title)
                            .setMessage(R.string.friend_already_invited)
                            .setNeutralButton("OK")
                            .setIcon(R.drawable.ic_emoji_winking_72)
                            .show()
                    finishScreen()
                }
                2214 -> {
                    scheduleNextQuestion()
                }
                else -> {
                }
            }
        })
    }

    /**
     * Allows three rounds of StopPhantomBattleRequest. Example: the first three calls raise
     * questionRetries from 0 to 3, and the fourth call finds 3, shows the timeout dialog and
     * finishes the screen.
     */
    private fun scheduleNextQuestion() {
        if (questionRetries == 3) {
            DialogBuilder(context)
                    .setIcon(R.drawable.ic_emoji_winking_72)
                    .setCancelable(false)
                    .setTitle(R.string.battle_timeout_error_get_next_question)
                    .setNeutralButton("OK", NoopTimeoutDialogListener)
                    .create().show()
            finishScreen()
            return
        }
        questionRetries++
        if (questionTimer != null) {
            questionTimer!!.cancel()
        }
        questionTimer = StopPhantomBattleRequest()
        // On success a random game resumes through schedulePoll after 1000 ms, and a friend game
        // reruns requestFriendGame after 700 ms; a failure goes only to ErrorLogHandler, so no
        // poll follows it.
        questionTimer!!.executeAsync({
            if (isRandom) {
                schedulePoll()
            } else {
                if (pollRunnable != null) {
                    handler.removeCallbacks(pollRunnable)
                }
                pollRunnable = Runnable { requestFriendGame() }
                handler.postDelayed(pollRunnable, 700)
            }
        }, ErrorLogHandler)
    }

    /**
     * Retries requestGame after 1000 ms, but only while the fragment is added and not hidden; the
     * previous runnable is removed first.
     */
    private fun scheduleGameRequest(id: Long, setBusy: Boolean, retries: Int) {
        if (!isAdded || isHidden) {
            return
        }
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable)
        }
        pollRunnable = Runnable { requestGame(id, setBusy, retries) }
        handler.postDelayed(pollRunnable, 1000)
    }

    /**
     * Polls the game status through StartGameRequest; retries counts consecutive code-8 errors.
     * Example: code 8 at retries 0 calls again with 1, then 2, then 3, which backs out of the
     * screen and shows the game-over dialog.
     */
    private fun requestGame(gameId: Long, setBusy: Boolean, retries: Int) {

        if (retries == 3) {
            activity?.onBackPressed()
            DialogBuilder(context)
                    .setIcon(R.drawable.ic_emoji_winking_72)
                    .setCancelable(false)
                    .setMessage(R.string.battle_error_game_is_over)
                    .setTitle(R.string.battle_error_title)
                    .setNeutralButton("OK", NoopDialogListener)
                    .create().show()
            return
        }

        // A fragment that is detached or hidden sends no request, which ends the polling chain
        // until the next onResume.
        if (!isAdded || isHidden) {
            return
        }

        if (gameStatusRequest != null) {
            gameStatusRequest!!.cancel()
        }
        gameStatusRequest = StartGameRequest(gameId, if (opponentReady) false else setBusy, isRandom)
        // Success opens the battle screens; the reply's content is not used.
        gameStatusRequest?.executeAsync({
            openBattleScreens()
        }, {

            QuizUtils.noop(it.toString())

            // 2203 polls again after a second with retries reset; 8 retries at once with one more
            // retry counted; 2204 retries at once with the count reset; 2214 goes through
            // scheduleNextQuestion; any other code closes the screen.
            when (it.errorCode) {
                2203 -> {
                    scheduleGameRequest(gameId, true, 0)
                }
                8 -> {
                    requestGame(gameId, false, retries + 1)
                }
                2204 -> {
                    requestGame(gameId, false, 0)
                }
                2214 -> {
                    scheduleNextQuestion()
                }
                else -> {
                    finishScreen()
                }
            }
        })
    }

    /**
     * Same single-runnable rule as scheduleGameRequest, but the delayed call restarts the random
     * search.
     */
    private fun schedulePoll() {
        if (!isAdded || isHidden) {
            return
        }
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable)
        }
        pollRunnable = Runnable { requestRandomOpponent() }
        handler.postDelayed(pollRunnable, 1000)
    }

    /**
     * Each call that passes the checks counts one poll. Example: after 100 counted polls, the next
     * call finds randomRetries at 100, backs out and shows the no-opponent dialog.
     */
    private fun requestRandomOpponent() {
        if (randomRetries == 100) {
            activity?.onBackPressed()
            DialogBuilder(context)
                    .setIcon(R.drawable.ic_emoji_tsom)
                    .setCancelable(false)
                    .setTitle(R.string.battle_no_random_opponent_found)
                    .setNeutralButton("OK", NoopRandomDialogListener)
                    .create().show()
            return
        }

        if (!isAdded || isHidden) {
            return
        }

        randomRetries++
        randomSearch?.cancel()

        randomSearch = PollRandomGameRequest()
        randomSearch!!.executeAsync({
            QuizUtils.noop(it.toString())
            // The result is untyped: only an Int above 1 is taken as the game id, so 42 starts
            // requestGame(42, true, 0), while 0, 1 or a non-Int value schedules another poll in
            // 1000 ms.
            if (it is Int && it > 1) {
                gameId = it.toLong()
                requestGame(gameId, true, 0)
            } else {
                schedulePoll()
            }
        }, {
            QuizUtils.noop(it.toString())

            // Only codes 9 and 2214 are handled; any other error is logged only, and the search
            // stops until the next onResume.
            when (it.errorCode) {
                9 -> {
                    DialogBuilder(activity)
                            .setTitle(R.string.battle_error_title)
                            .setNeutralButton("OK")
                            .setIcon(R.drawable.ic_emoji_tsom)
                            .show()
                    finishScreen()
                }
                2214 -> {
                    scheduleNextQuestion()
                }
            }
        })
    }

    /**
     * Cancels the same four requests as onStop; the handler runnable is not removed here.
     */
    override fun onViewCleanup() {
        if (randomSearch != null) {
            randomSearch!!.cancel()
        }
        if (gameStatusRequest != null) {
            gameStatusRequest!!.cancel()
        }
        if (joinRequest != null) {
            joinRequest!!.cancel()
        }
        if (questionTimer != null) {
            questionTimer!!.cancel()
        }
    }

    override val screenName: String get() {
        return FRAGMENT_NAME
    }

    /**
     * Starts GameFragment with the random and no-prize flags, then removes the listed scenes by
     * name; FRAGMENT_NAME matches screenName, so the loader removes itself.
     */
    private fun openBattleScreens() {
        GameFragment.start(isRandom, noPrize)
        SceneService.getInstance().killFragments(
                FRAGMENT_NAME,
                "BATTLES_HISTORY_FRAGMENT",
                "SelectThemeFragment",
                "INVITE_USER_IN_GAME_FRAGMENT",
                "NotificationsFragment",
                "GAME_HISTORY_FRAGMENT"
        )
    }

    companion object {

        const val FRAGMENT_NAME = "GAME_LOADER_FRAGMENT"

        /**
         * Shared with the dialog callbacks: PlayBonusGameListener and both play-without-prize
         * listeners call this with the Bundle built in show.
         */
        internal fun startFragment(args: Bundle) {
            val me = GameLoaderFragment()
            me.arguments = args
            me.addToScene()
        }

        /**
         * Builds the arguments, then picks one of four outcomes. With no model the fragment starts
         * at once. If there are fewer winners than bonusGameAmount, or gameAllowed or limitReached
         * is set, a gameAllowed model gets the bonus popup and the others start directly. In all
         * other cases a dialog offers a game without a prize, together with an install button or
         * an open button.
         */
        fun show(prize: BattlePrizeModel?, gameId: Long, opponent: UserModel?, isRandomGame: Boolean, bonusGameModel: BattleBonusGameModel?) {
            val args = Bundle()

            if (opponent != null) {
                args.putParcelable("opponent", opponent)
            }
            if (prize != null) {
                args.putParcelable("game_prize", prize)
            }
            if (bonusGameModel != null) {
                args.putParcelable("bonus_game", bonusGameModel)
            }
            // no_prize is not set here; only the play-without-prize callbacks add it, so onCreate
            // otherwise reads false.
            args.putLong("game_id", gameId)
            args.putBoolean("is_random", isRandomGame)

            if (bonusGameModel == null) {
                startFragment(args)
                return
            }

            if (bonusGameModel.currentWinners.size < bonusGameModel.bonusGameAmount ||
                    bonusGameModel.gameAllowed || bonusGameModel.limitReached) {

                if (bonusGameModel.gameAllowed) {
                    // The popup tag prefers the image of the coin gift for selectedGiftId and
                    // falls back to the model's iconURL when no gift is returned.
                    val model = GiftManager.instance.getCoinGift(bonusGameModel.selectedGiftId)

                    DialogBuilder(SceneService.getInstance().activity as Context)
                            .setMessage(R.string.bonus_game_popup_text)
                            .setTitle(R.string.bonus_game_popup_title)
                            .setNegativeButton(R.string.choose_another_prize)
                            .setNeutralButton(R.string.play, PlayBonusGameListener(args))
                            .setTag(if (model != null) model.image else bonusGameModel.iconURL)
                            .show()

                } else {
                    startFragment(args)
                }
                return
            }

            // The install dialog appears when the required package is missing or appInstalled is
            // already true; only an installed package with appInstalled false gets the open-app
            // dialog.
            if (!isPackageInstalled(bonusGameModel.requiredAppPackage) || bonusGameModel.appInstalled) {

                DialogBuilder(SceneService.getInstance().activity as Context)
                        .setMessage(bonusGameModel.popupText)
                        .setTitle(bonusGameModel.popupTitle)
                        .setNegativeButton(R.string.play_without_prize, PlayWithoutPrizeWithAppListener(args))
                        .setNeutralButton(R.string.install_app, InstallAppListener(bonusGameModel))
                        .setTag(bonusGameModel.iconURL)
                        .show()
            } else {
                DialogBuilder(SceneService.getInstance().activity as Context)
                        .setMessage(bonusGameModel.waitForAppRegisterText)
                        .setNegativeButton(R.string.play_without_prize, PlayWithoutPrizeListener(args))
                        .setNeutralButton(R.string.open_app, OpenAppListener(bonusGameModel))
                        .setTag(bonusGameModel.iconURL)
                        .show()
            }
        }
    }
}
