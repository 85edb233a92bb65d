/*
 * Shows the end-of-battle screen for an opponent and a finish result, styling the layout for an
 * unfinished game, a win, a loss or a draw. open() packs both models into the fragment arguments,
 * and onCreate unpacks them. onViewCreated wires the buttons and builds the emoji animator from
 * the two player views, and onViewReady fills in scores, titles, backgrounds and bonus-game
 * details. The emoji animator is started only for realtime battles and is stopped on pause and on
 * view cleanup. Finished games are reported as seen through an async request, and an onboarding
 * popup is anchored on the another-opponent button each time until its listener stores the
 * onboarding flag.
 */
package ui.battle.result

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.net.MarkSeenRequest
import app.storage.BattleEmojiHelper
import com.vk.quiz.R
import com.vk.quiz.Ids.ViewIds
import com.vk.quiz.api.GiftManager
import com.vk.quiz.api.QuizRepository
import com.vk.quiz.api.SceneService
import com.vk.quiz.helpers.PluralStrings
import com.vk.quiz.helpers.PreferenceCache
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.helpers.TextCache
import com.vk.quiz.widgets.CleverButton
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.CleverTextView
import com.vk.quiz.widgets.LottieView
import com.vk.sdk.VKAccessToken
import core.getScreenSize
import core.toDp
import kit.KitFragment
import kit.KitPopupView
import models.UserModel
import models.battle.BattleFinishModel
import ui.battle.gameloader.GameLoaderFragment
import ui.battle.invite.InviteUserFragment
import ui.battle.prize.PrizeSelectorFragment
import ui.battle.questions.nextquestion.EmojiView

class BattleResultFragment : KitFragment(), View.OnClickListener {
    /**
     * Stays null when open() received no opponent, and onViewReady then returns without filling
     * the screen.
     */
    private var opponent: UserModel? = null
    private var finishModel: BattleFinishModel? = null
    /**
     * Created in onViewCreated, started only from onViewReady for realtime games, and stopped in
     * both onPause and onViewCleanup.
     */
    private var emojiAnimator: BattleEmojiHelper? = null
    private val userService = QuizRepository.getInstance()

    companion object {
        // The opponent key is written only for a non-null opponent, which is why onCreate checks
        // containsKey before reading it.
        fun open(opponent: UserModel?, finishModel: BattleFinishModel) {
            SceneService.getInstance().addFragmentWithAnimation(BattleResultFragment().apply {
                arguments = Bundle().apply {
                    opponent?.let { putParcelable("opponent", it) }
                    putParcelable("finish", finishModel)
                }
            }, 2)
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.battle_result_fragment, null, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both models come only from the arguments, and setDataLoaded is reached only when
        // arguments exist.
        arguments?.run {
            if (containsKey("opponent")) {
                opponent = getParcelable("opponent")
            }

            finishModel = getParcelable("finish")

            setDataLoaded()
        }
    }

    override fun onViewCleanup() {
        super.onViewCleanup()

        emojiAnimator?.stop()
    }

    override fun onPause() {
        super.onPause()
        emojiAnimator?.stop()
    }

    override val screenName: String get() = "BATTLE_RESULT_FRAGMENT"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All three buttons share this fragment's onClick, which chooses the action by view id.
        requireView().findViewById<ImageButton>(ViewIds.close).setOnClickListener(this)
        requireView().findViewById<CleverButton>(ViewIds.another_opponent_button).setOnClickListener(this)
        requireView().findViewById<CleverButton>(ViewIds.repeat_button)!!.setOnClickListener(this)

        // The firework view is made square at 1.5 times the screen width and moved up by half that
        // size, so on a 1080 px wide screen it becomes 1620 by 1620 px and shifts up 810 px.
        requireView().findViewById<LottieView>(ViewIds.feuerwork)?.apply {
            val size = getScreenSize(activity!!).x * 1.5f
            layoutParams.width = size.toInt()
            layoutParams.height = layoutParams.width
            translationY = -size / 2
        }

        // Each EmojiView is found by position, as the first child of the first child of the me and
        // opponent containers; setPlayerInfo depends on the same layout shape.
        emojiAnimator = BattleEmojiHelper(activity!!, requireView().findViewById(ViewIds.emojis_layout),
                (requireView().findViewById<ViewGroup>(ViewIds.me).getChildAt(0) as ViewGroup).getChildAt(0) as EmojiView,
                (requireView().findViewById<ViewGroup>(ViewIds.opponent).getChildAt(0) as ViewGroup).getChildAt(0) as EmojiView)
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.close -> finishScreen()

            // Closes this screen and clears fragments under this screen's name, then opens a
            // random-opponent game loader that carries the bonus game, or the invite screen for
            // non-random battles.
            R.id.another_opponent_button -> {
                finishScreen()
                SceneService.getInstance().killFragments("BATTLE_RESULT_FRAGMENT")
                if (finishModel!!.isRandom) {
                    GameLoaderFragment.show(null, -1L, null, true, finishModel!!.bonusGame)
                } else {
                    InviteUserFragment.open()
                }
            }

            // A repeat opens the prize selector with the same opponent.
            R.id.repeat_button -> {
                finishScreen()
                PrizeSelectorFragment.open(opponent, null, false)
            }
        }
    }

    override fun onViewReady() {

        // Nothing is filled and the battle_finished flag is not set unless both the result and the
        // opponent are present.
        if (finishModel == null || opponent == null) {
            return
        }

        PreferenceCache.getInstance().putBoolean("battle_finished", true)


        view?.findViewById<CleverTextView>(ViewIds.clevers_amount)?.apply {
            // Coins get a leading plus sign, so 15 coins read "+15".
            text = "+" + finishModel!!.coins
        }

        if (finishModel!!.isRealtime) {
            // The round passed is the question count minus one, so a 10-question battle sets round
            // 9.
            emojiAnimator?.setRound(finishModel!!.questionsCount - 1)
            emojiAnimator?.setBattleId(finishModel!!.gameId)
            emojiAnimator?.start()
        }

        val unfinished = finishModel!!.type == BattleFinishModel.TYPE_UNFINISHED

        // Unfinished games show both scores with no winner highlight, replace the opponent's score
        // with an ellipsis, stack the bottom buttons vertically and hide the repeat button, and
        // markGameSeen is not called on this path.
        if (unfinished) {
            setPlayerInfo(opponent, view?.findViewById(ViewIds.opponent), finishModel!!.opponentScore, false)
            setPlayerInfo(userService.getCurrentUser(), view?.findViewById(ViewIds.me), finishModel!!.userScore, false)

            (view?.findViewById<LinearLayout>(ViewIds.opponent)?.getChildAt(2) as TextView).apply {
                text = "..."
                alpha = 0.75f
            }

            view?.findViewById<CleverTextView>(ViewIds.title)?.apply {
                text = getString(R.string.continue_battling)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
                setAllCaps(false)
            }

            view?.findViewById<CleverTextView>(ViewIds.subtitle)?.apply {
                text = getString(R.string.continue_battling_desc)
                alpha = 1f
            }

            view?.findViewById<LinearLayout>(ViewIds.bottom_layout)?.orientation = LinearLayout.VERTICAL

            (view?.findViewById<FrameLayout>(ViewIds.users_layout)?.layoutParams
                    as LinearLayout.LayoutParams).setMargins(0, QuizUtils.dpToPx(52f), 0, 0)

            view?.findViewById<CleverButton>(ViewIds.repeat_button)?.apply {
                visibility = View.GONE
            }

            // The cashback note appears only when coins were returned and names the opponent.
            if (finishModel!!.coinsReturned > 0) {
                view?.findViewById<CleverTextView>(ViewIds.cashback)?.apply {
                    visibility = View.VISIBLE
                    text = String.format(getString(R.string.battle_cashback_description), opponent!!.firstName)
                }
            }

            view?.findViewById<RelativeLayout>(ViewIds.main_layout)?.setBackgroundResource(R.drawable.gradient_opium_vertical)
        } else {
            // bonusGame is dereferenced with !! here, so every result that is not unfinished must
            // carry one.
            val gameInfo = GiftManager.instance.getCoinGift(finishModel!!.bonusGame!!.selectedGiftId)

            // The bonus panel is shown only for random, non-super games whose bonus limit has not
            // been reached, and its content is filled only when the selected gift is found.
            if (finishModel != null && finishModel!!.isRandom && !finishModel!!.isSuperGame
                    && !finishModel!!.bonusGame!!.limitReached) {
                view?.findViewById<LinearLayout>(ViewIds.bonus_layout)?.visibility = View.VISIBLE

                if (gameInfo != null) {

                    view?.findViewById<CleverImage>(ViewIds.bonus_image)?.loadWithoutDiskCache(gameInfo.image)

                    view?.findViewById<CleverTextView>(ViewIds.bonus_title)?.apply {
                        text = TextCache.getInstance().getText("bonus_game_waiting_text")
                    }

                    // An allowed bonus game turns the panel yellow with black text and relabels
                    // the another-opponent button as play; otherwise the panel shows how many wins
                    // remain.
                    if (finishModel!!.bonusGame!!.gameAllowed) {
                        view?.findViewById<CleverTextView>(ViewIds.bonus_text)?.text = getString(R.string.bonus_game_available)

                        view?.findViewById<CleverButton>(ViewIds.another_opponent_button)?.text = getString(R.string.play)

                        view?.findViewById<LinearLayout>(ViewIds.bonus_layout)?.setBackgroundResource(R.drawable.bg_yellow_rounded_20)

                        view?.findViewById<CleverTextView>(ViewIds.bonus_text)?.setTextColor(0xFF000000.toInt())

                        view?.findViewById<CleverTextView>(ViewIds.bonus_title)?.setTextColor(0xFF000000.toInt())

                    } else if (finishModel!!.bonusGame != null) {
                        // Remaining games equal the bonus amount minus the current winners, so an
                        // amount of 5 with 3 winners gives 2 and a plural text, while 0 or less
                        // falls back to the take-prize text.
                        val gamesLeft = finishModel!!.bonusGame!!.bonusGameAmount - finishModel!!.bonusGame!!.currentWinners.size

                        view?.findViewById<CleverTextView>(ViewIds.bonus_text)?.apply {
                            text = if (gamesLeft > 0) {
                                PluralStrings("wins_left_").format(gamesLeft)
                            } else {
                                getString(R.string.win_and_take_prize)
                            }
                        }
                    }
                }
            }

            // The current user's id comes from the SDK access token, and any winnerId that matches
            // neither player falls through to the draw branch below.
            val currentUserId = VKAccessToken.currentToken().userId.toInt()

            // The winner flag enlarges the avatar and the score in setPlayerInfo.
            setPlayerInfo(opponent, view?.findViewById(ViewIds.opponent), finishModel!!.opponentScore, finishModel!!.winnerId == opponent!!.id)
            setPlayerInfo(userService.getCurrentUser(), view?.findViewById(ViewIds.me), finishModel!!.userScore, finishModel!!.winnerId == currentUserId)

            if (finishModel!!.winnerId == currentUserId) {
                view?.findViewById<CleverTextView>(ViewIds.title)?.text = getString(R.string.battle_victory)

                // On a win, the subtitle is shown only when the game ended unexpectedly.
                if (finishModel!!.finishedUnexpected) {
                    view?.findViewById<CleverTextView>(ViewIds.subtitle)?.apply {
                        text = getString(R.string.battle_finished_unexpected)
                    }
                } else {
                    view?.findViewById<CleverTextView>(ViewIds.subtitle)?.apply {
                        visibility = View.GONE
                    }
                }

                // The coin title and the amount are revealed only for a win with positive coins.
                if (finishModel!!.coins > 0) {
                    view?.findViewById<CleverTextView>(ViewIds.clevers_amount_title)!!.apply {
                        visibility = View.VISIBLE
                    }

                    view?.findViewById<CleverTextView>(ViewIds.clevers_amount)!!.apply {
                        visibility = View.VISIBLE
                    }
                }

                // Set only on the super-game prize path; while it stays false, the blue background
                // and the cup animation are used instead.
                var won = false

                if (finishModel!!.isRandom) {
                    // A won super game from a random battle shows the gift image in place of the
                    // cup, with a red background and a prize subtitle.
                    if (finishModel!!.isSuperGame) {
                        view?.findViewById<CleverImage>(ViewIds.bonus_game_prize)?.apply {
                            visibility = View.VISIBLE

                            loadWithoutDiskCache(gameInfo?.image)
                        }

                        view?.findViewById<LottieView>(ViewIds.cup_view)?.visibility = View.GONE

                        view?.findViewById<RelativeLayout>(ViewIds.main_layout)?.setBackgroundResource(R.drawable.gradient_red_vertical2)

                        view?.findViewById<CleverTextView>(ViewIds.subtitle)?.apply {
                            visibility = View.VISIBLE
                            text = getString(R.string.you_win_prize)
                        }

                        won = true
                    }
                }

                if (!won) {
                    view?.findViewById<RelativeLayout>(ViewIds.main_layout)?.setBackgroundResource(R.drawable.gradient_blue_vertical)

                    view?.findViewById<LottieView>(ViewIds.cup_view)?.visibility = View.VISIBLE

                    view?.findViewById<LottieView>(ViewIds.cup_view)?.repeatCount = 0
                    view?.findViewById<LottieView>(ViewIds.cup_view)?.playAnimation()
                }

                // Fireworks play on every win, whether or not a super-game prize was won.
                view?.findViewById<LottieView>(ViewIds.feuerwork)?.playAnimation()

                view?.findViewById<CleverButton>(ViewIds.repeat_button)?.apply {
                    visibility = View.VISIBLE
                    setTextColor(0xFFFFFFFF.toInt())
                    text = getString(R.string.repeat_battle_new)
                }
            } else if (finishModel!!.winnerId == opponent!!.id) {
                view?.findViewById<CleverTextView>(ViewIds.title)?.text = getString(R.string.battle_defeat)

                view?.findViewById<CleverTextView>(ViewIds.subtitle)?.apply {
                    text = getString(R.string.battle_defeat_description)
                    alpha = 1f
                }

                view?.findViewById<RelativeLayout>(ViewIds.main_layout)?.setBackgroundResource(R.drawable.gradient_red_vertical)

                view?.findViewById<CleverButton>(ViewIds.repeat_button)?.apply {
                    visibility = View.VISIBLE
                    setTextColor(0xFFFFFFFF.toInt())
                }
            } else {
                // The draw branch also catches any winnerId that belongs to neither player.
                view?.findViewById<CleverTextView>(ViewIds.title)?.text = getString(R.string.battle_paritaet)

                view?.findViewById<CleverTextView>(ViewIds.subtitle)?.apply {
                    text = getString(R.string.battle_paritaet_description)
                    alpha = 1f
                }

                view?.findViewById<CleverButton>(ViewIds.repeat_button)?.apply {
                    visibility = View.VISIBLE
                    setTextColor(0xFFFFFFFF.toInt())
                }

                view?.findViewById<RelativeLayout>(ViewIds.main_layout)?.setBackgroundResource(R.drawable.gradient_black_vertical)
            }

            // When the game ended unexpectedly, each player's score text (the third child) is
            // hidden.
            if (finishModel!!.finishedUnexpected) {
                view?.findViewById<LinearLayout>(ViewIds.me)?.let {
                    it.getChildAt(2)?.visibility = View.GONE
                }

                view?.findViewById<LinearLayout>(ViewIds.opponent)?.let {
                    it.getChildAt(2)?.visibility = View.GONE
                }
            }

            // Only results that are not unfinished are reported as seen, and the request's outcome
            // is not checked here.
            markGameSeen()
        }

        // post defers the popup to a later pass of the button's message queue, after this setup
        // has run, and the context check skips it once the fragment is detached.
        view?.findViewById<CleverButton>(ViewIds.another_opponent_button)?.post {
            if (!PreferenceCache.getInstance().getBoolean("onboard_battle_finish", false)) {
                context?.let { context ->
                    KitPopupView(context).show(context.getString(R.string.onboarding_battle_finish_title),
                            context.getString(R.string.onboarding_battle_finish_text),
                            context.getString(R.string.continue_text),
                            OnboardingClickListener,
                            requireView().findViewById(ViewIds.another_opponent_button))
                }
            }
        }
    }

    /**
     * Expects the container's children as follows: child 0 is a group holding the EmojiView and a
     * winner marker, child 1 is the name TextView and child 2 is the score TextView. It returns
     * without changes when the user or the view is null. A winner gets a bordered 58 dp avatar and
     * a 34 dp score, and other players get 44 dp and 28 dp.
     */
    private fun setPlayerInfo(user: UserModel?, view: ViewGroup?, score: Int, winner: Boolean) {
        if (user == null || view == null) return

        ((view.getChildAt(0) as ViewGroup).getChildAt(0) as EmojiView).apply {
            points.visibility = View.GONE

            avatar.apply {
                applyCircleStyle()
                loadWithoutDiskCache(user.photoBig)

                layoutParams.apply {
                    if (winner) {
                        applyBorderedRounding(3f.toDp().toFloat(), 0xFFFFFFFF.toInt(), 68f.toDp().toFloat())
                    }

                    height = if (winner) QuizUtils.dpToPx(58f) else QuizUtils.dpToPx(44f)
                    width = height
                }.apply {
                    // Reassigning the edited params makes the view apply the new size.
                    layoutParams = this
                }
            }
        }

        if (winner) {
            (view.getChildAt(0) as ViewGroup).getChildAt(1).apply {
                // The marker is only raised to full alpha here and never lowered, so a non-winner
                // keeps its layout alpha.
                alpha = 1f
            }
        }

        (view.getChildAt(1) as TextView).apply {
            text = UserModel.CREATOR.combineNameShort(user)
        }

        (view.getChildAt(2) as TextView).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (winner) 34f else 28f)
            text = score.toString()
        }
    }

    private fun markGameSeen() {
        // Needs finishModel to be non-null, because it is dereferenced with !!.
        val id = finishModel!!.gameId
        MarkSeenRequest(id).executeAsync()
    }
}
