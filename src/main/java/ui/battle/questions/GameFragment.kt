/*
 * Runs the battle as a chain of callbacks: the state load fills gameId and the players,
 * onReadyToLoad shows the VS intro, and then each round passes through showRound, loadQuestion,
 * showQuestion, onAnswered, checkAnswer and showAnswer before looping or finishing. Every request
 * failure ends in finishGame, or in finishScreen when the state load or the finish itself fails.
 * Each request is held in a field so a newer one cancels the one before it and cleanup cancels all
 * of them. The answered and started flags and a non-null finishRequest each stop a step from
 * running twice.
 */
package ui.battle.questions

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import app.net.CheckAnswerRequest
import app.net.FinishGameRequest
import app.net.GetBattleGameStateRequest
import app.net.NextQuestionRequest
import app.net.SendAnswerRequest
import app.storage.SharedStore
import com.bosphere.fadingedgelayout.FadingEdgeLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.api.GiftManager
import com.vk.quiz.api.QuizRepository
import com.vk.quiz.api.SceneService
import com.vk.quiz.fragments.questions.views.Counter
import com.vk.quiz.fragments.questions.views.Popup
import com.vk.quiz.fragments.questions.views.QuestionButton
import com.vk.quiz.fragments.questions.views.WordsAnimatedTextView
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.helpers.SoundPlayer
import kit.KitFragment
import models.SQFriend
import models.UserModel
import models.battle.BattleAnswerModel
import models.battle.BattleBonusGameModel
import models.battle.BattleQuestionModel
import models.battle.BattleStateModel
import ui.battle.questions.nextquestion.NextQuestionView
import ui.battle.result.BattleResultFragment
import java.util.Locale

/**
 * The battle's question screen. Loads the game state, shows both players (VSView), then for each
 * question the round overlay (NextQuestionView), the question and its answers. An answer is sent,
 * checked and shown right or wrong with the opponent's choice; after the last one the game is
 * finished and the result screen opens.
 */
class GameFragment : KitFragment(), QuestionButton.QuestionButtonListener {

    private lateinit var questionTextView: WordsAnimatedTextView
    private lateinit var answerButtons: Array<QuestionButton>
    private lateinit var counter: Counter
    private lateinit var contentLayout: FrameLayout
    private lateinit var dialogView: View
    private lateinit var popup: Popup
    private lateinit var mainLayout: FrameLayout
    private lateinit var nextQuestionView: NextQuestionView

    private var isRandom = false
    private var noPrize = false
    private var isRealtime = false
    private var isSuperGame = false
    private var gameId: Long = 0
    private var bet = 0
    /**
     * Stays 7 until the state arrives. The round overlay and the question caption then use the
     * loaded count.
     */
    private var questionsCount = 7
    private var me: UserModel? = null
    private var opponent: UserModel? = null
    private var question: BattleQuestionModel? = null
    /**
     * Null until the first answer is checked, then the last answer's result. showRound passes it
     * to the round overlay.
     */
    private var prevAnswerCorrect: Boolean? = null
    /**
     * Set by the first click or timeout on a question and cleared by showQuestion, so a click and
     * the zero tick can't both send an answer.
     */
    private var answered = false
    private var started = false

    /**
     * finishRequest, once set, also marks that finishing has begun.
     */
    private var stateRequest: GetBattleGameStateRequest? = null
    private var questionRequest: NextQuestionRequest? = null
    private var answerRequest: SendAnswerRequest? = null
    private var checkRequest: CheckAnswerRequest? = null
    private var finishRequest: FinishGameRequest? = null

    override val screenName: String get() = FRAGMENT_NAME

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave both flags false.
        arguments?.run {
            isRandom = getBoolean("is_random")
            noPrize = getBoolean("no_prize")
        }
    }

    @SuppressLint("InflateParams")
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.question_view, null)
        // The view is looked up as a FadingEdgeLayout but stored as a FrameLayout; the next line
        // casts it back to turn every fade edge off.
        mainLayout = view.findViewById<FadingEdgeLayout>(R.id.main_layout)
        (mainLayout as FadingEdgeLayout).setFadeEdges(false, false, false, false)

        // The spectator and clever panels of the shared question layout are hidden here, and the
        // counter stays hidden until a question is shown.
        view.findViewById<View>(R.id.spect_layout).visibility = View.GONE
        view.findViewById<View>(R.id.clevers_layout).visibility = View.GONE
        counter = view.findViewById(R.id.counter)
        counter.visibility = View.GONE
        contentLayout = view.findViewById(R.id.content_layout)
        dialogView = view.findViewById(R.id.dialog_view)
        popup = view.findViewById(R.id.popup)

        questionTextView = view.findViewById(R.id.question_text_view)
        questionTextView.setStartColor(ContextCompat.getColor(context!!, R.color.button_checked_dark))
        questionTextView.setEndColor(Color.WHITE)
        questionTextView.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD))
        questionTextView.setTypefaceCaption(Live.getTypeface(Live.FontType.TYPE_MEDIUM))
        questionTextView.setTextSize(QuizUtils.dpToPx(24f))
        questionTextView.setCaptionTextSize(QuizUtils.dpToPx(14f))
        answerButtons = arrayOf(
                view.findViewById(R.id.answer1_button),
                view.findViewById(R.id.answer2_button),
                view.findViewById(R.id.answer3_button)
        )
        // Clicks reach this fragment through onAnswered and onWrongClick.
        for (button in answerButtons) {
            button.setListener(this)
        }

        // Round overlay above the question, hidden until the first round.
        nextQuestionView = NextQuestionView(context!!)
        nextQuestionView.visibility = View.GONE
        mainLayout.addView(nextQuestionView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // The wrapper's top padding equals the status bar height, so the content starts below the
        // status bar over the primary color.
        return FrameLayout(context).also {
            it.setBackgroundResource(R.color.colorPrimary)
            it.setPadding(0, QuizUtils.getStatusBarHeight(context!!).toInt(), 0, 0)
            it.addView(view)
        }
    }

    override fun onViewInitialized() {
        // The server knows the game just started by the loader; the state names it.
        stateRequest = GetBattleGameStateRequest()
        // The fields are filled before setDataLoaded is called. A failed load closes the screen
        // with no game played.
        stateRequest?.executeAsync({ state ->
            onStateLoaded(state)
            setDataLoaded()
        }, {
            QuizUtils.noop(it.toString())
            finishScreen()
        })
    }

    private fun onStateLoaded(state: BattleStateModel) {
        // The game status of the battle the loader started.
        val status = state.battleGameStatusModel!!
        gameId = status.id
        bet = status.bet
        isRealtime = status.isRealtime
        isSuperGame = status.isSupergame
        questionsCount = status.questionsCount
        me = QuizRepository.getInstance().getCurrentUser()
        opponent = state.opponent

        nextQuestionView.questionsCount = questionsCount
        // Emojis are shown only in realtime battles.
        nextQuestionView.hideEmojis = !isRealtime
        nextQuestionView.battleEmojiHelper.setBattleId(gameId)
        nextQuestionView.battleEmojiHelper.showPlayerEmojis(me, state.myScore, opponent, state.opponentScore)
    }

    override fun onReadyToLoad() {
        // onViewReady comes again on every resume; the game starts only once.
        if (started) return
        started = true
        val vsView = VSView(activity!!)
        me?.let { vsView.setMe(it) }
        opponent?.let { vsView.setOpponent(it) }
        // With noPrize the prize row is hidden; otherwise a bet of 50 shows a prize of 100.
        if (noPrize) {
            vsView.hideBottomLayout()
        } else {
            // The winner takes both bets.
            vsView.setPrize(bet * 2)
        }
        // Only a super game with a stored bonus-game model gets a gift, and the gift is given to
        // the round overlay as well.
        superGameGift()?.let {
            vsView.setSuperGame(it)
            nextQuestionView.setSuperGame(it)
        }
        mainLayout.addView(vsView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Both players stay on screen for 3 s, then the first round begins.
        Live.postDelayed(Runnable {
            // The fragment may have been removed during the 3 s; then nothing runs.
            if (!isAdded) return@Runnable
            // The VS view fades over 300 ms and then removes itself, while showRound runs at once.
            vsView.animate().alpha(0f).setDuration(300).withEndAction { mainLayout.removeView(vsView) }.start()
            showRound()
        }, 3000)
    }

    /**
     * The prize of a super game: the gift chosen in the bonus game the loader keeps.
     */
    private fun superGameGift() = if (isSuperGame) {
        // A missing bonus-game model gives null, and then neither view is set up as a super game.
        SharedStore.instance.getItem<BattleBonusGameModel>(BattleBonusGameModel::class.java, "bonus_game_model")
                ?.let { GiftManager.instance.getCoinGift(it.selectedGiftId) }
    } else null

    private fun showRound() {
        // Needed because the VS view was added to mainLayout after this overlay and would
        // otherwise cover it.
        nextQuestionView.bringToFront()
        // The overlay calls back after its own delay, and only then is the next question
        // requested.
        nextQuestionView.showQuestion(prevAnswerCorrect, object : NextQuestionView.DelayedListener {
            override fun onDelayElapsed() {
                loadQuestion()
            }
        })
    }

    private fun loadQuestion() {
        if (!isAdded) return
        // Any question request still running from an earlier round is cancelled first.
        questionRequest?.cancel()
        questionRequest = NextQuestionRequest(gameId, isRealtime)
        questionRequest?.executeAsync({
            nextQuestionView.hide()
            showQuestion(it)
        }, {
            QuizUtils.noop(it.toString())
            // No question left (or the game is over): finish it.
            nextQuestionView.hide()
            finishGame()
        })
    }

    private fun showQuestion(model: BattleQuestionModel) {
        question = model
        answered = false
        // The same three buttons serve every question, so each one is fully reset: friends,
        // disabled click, checked state, progress and shake.
        for ((index, button) in answerButtons.withIndex()) {
            button.clearFriends()
            button.setDisableClick(false)
            button.setChecked(false)
            button.reset(false)
            button.stopShake()
            button.visibility = View.VISIBLE
            // The button's position, 0 to 2, picks the answer, in the order of answerButtons.
            button.setText(model.getAnswer(index))
        }
        // The caption counts from 1: ind 0 with a count of 7 is formatted as question 1 of 7.
        questionTextView.setContent(
                String.format(Locale.getDefault(), getString(R.string.question_number), model.ind + 1, questionsCount),
                model.text,
                WordsAnimatedTextView.CaptionType.Normal
        )
        questionTextView.startAnimation()
        fadeInContent()

        counter.visibility = View.VISIBLE
        counter.alpha = 1.0f
        counter.start(true)
        counter.setListener(object : Counter.CountdownListener {
            override fun onTick(seconds: Int) {
                // Time is up without an answer: no answer is sent, and the battle goes on.
                if (seconds == 0 && !answered) {
                    // View.NO_ID matches no button, so onAnswered sends index -1 for this
                    // question.
                    onAnswered(View.NO_ID)
                }
            }
        })
    }

    override fun onAnswered(id: Int) {
        // Clicks before the first question arrives are ignored. After the first answer, any
        // further click or timeout for the same question does nothing.
        val model = question ?: return
        if (answered) return
        answered = true
        // This question's countdown ends here, so that none of its ticks reaches the next one.
        counter.stopTimer()
        for (button in answerButtons) {
            button.setDisableClick(true)
        }
        // For example, a click on answer2_button sends index 1, and a timeout sends -1.
        val index = when (id) {
            R.id.answer1_button -> 0
            R.id.answer2_button -> 1
            R.id.answer3_button -> 2
            else -> -1
        }

        answerRequest?.cancel()
        // The question is named by its index model.ind within the game.
        answerRequest = SendAnswerRequest(gameId, model.ind, index)
        // The check is requested only after the answer has been accepted. Any failure goes
        // straight to finishGame.
        answerRequest?.executeAsync({
            checkAnswer(index)
        }, {
            QuizUtils.noop(it.toString())
            finishGame()
        })
    }

    override fun onWrongClick() {
    }

    private fun checkAnswer(index: Int) {
        checkRequest?.cancel()
        // Built with no arguments and requested only after SendAnswerRequest has succeeded.
        checkRequest = CheckAnswerRequest()
        checkRequest?.executeAsync({
            showAnswer(index, it)
        }, {
            QuizUtils.noop(it.toString())
            finishGame()
        })
    }

    /**
     * The right answer fills, a wrong pick shakes, and the opponent's avatar marks the answer the
     * opponent chose. After 2 s the next round (or the finish) follows.
     */
    private fun showAnswer(index: Int, answer: BattleAnswerModel) {
        counter.setNeedVibrate(false)
        counter.visibility = View.GONE

        for ((i, button) in answerButtons.withIndex()) {
            if (i == answer.rightAnswerIndex) {
                button.animateProgressWithReset(100, true, false)
                button.startPulse()
            } else {
                button.animateProgressWithReset(0, true, false)
                // index is -1 after a timeout, so no button shakes then.
                if (i == index) {
                    button.startShake()
                }
            }
        }
        // Only a value from 0 to 2 marks a button with the opponent's avatar; any other value
        // marks none.
        if (answer.opponentAnswerId in answerButtons.indices) {
            answerButtons[answer.opponentAnswerId].addFriend(SQFriend.fromUserModel(opponent))
        }
        showAnswerFeedback(answer.isCorrect)

        prevAnswerCorrect = answer.isCorrect
        // Both scores come from the check result: totalScore is this player's score and
        // opponentScore the opponent's.
        nextQuestionView.battleEmojiHelper.showPlayerEmojis(me, answer.totalScore, opponent, answer.opponentScore)

        Live.postDelayed(Runnable {
            if (!isAdded) return@Runnable
            for (button in answerButtons) {
                button.stopShake()
            }
            // The right or wrong popup collapses before the next step.
            popup.playCollapse(false)
            // Either flag ends the battle: the check result's isLast or the question's own isLast.
            if (answer.isLast || question?.isLast == true) {
                finishGame()
            } else {
                showRound()
            }
        }, 2000)
    }

    private fun showAnswerFeedback(isCorrect: Boolean) {
        if (isCorrect) {
            SoundPlayer.getInstance().playSound(R.raw.correct)
            popup.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context!!, R.drawable.ic_accept_green_24dp), null, null, null)
            popup.setText(R.string.correct)
        } else {
            SoundPlayer.getInstance().playSound(R.raw.incorrect)
            popup.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context!!, R.drawable.ic_close_red_24dp), null, null, null)
            popup.setText(R.string.incorrect)
        }
        popup.setBackgroundResource(R.drawable.bg_question_button)
        popup.show(true, 0L, false)
    }

    private fun fadeInContent() {
        contentLayout.animate().cancel()
        dialogView.alpha = 1f
        contentLayout.alpha = 0f
        contentLayout.visibility = View.VISIBLE
        contentLayout.animate().alpha(1f).setDuration(200).start()

        // The dialog slides up 72 dp over 600 ms while the content fades in over 200 ms.
        dialogView.translationY = QuizUtils.dpToPx(72f).toFloat()
        dialogView.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator(2f))
                .setDuration(600).start()
        // Buttons start relative to the text animation's total time. With 2000 ms, the second
        // values passed are 1100, 1200 and 1300, each 100 more than the one before.
        val duration = questionTextView.totalAnimationTime
        var delay = 900
        for (button in answerButtons) {
            button.animateIn(500, duration - delay)
            delay -= 100
        }
    }

    /**
     * Finishes the game on the server and opens the result screen in place of this one.
     */
    private fun finishGame() {
        // finishRequest is never cleared, so a timeout, a failed request and the last answer
        // together can still finish only once.
        if (!isAdded || finishRequest != null) return
        contentLayout.visibility = View.GONE
        finishRequest = FinishGameRequest(gameId)
        // The finish model gets this screen's settings before the result screen opens, and then
        // this fragment is removed by its name.
        finishRequest?.executeAsync({ finishModel ->
            finishModel!!.isRandom = isRandom
            finishModel.isRealtime = isRealtime
            finishModel.bet = bet
            finishModel.isSuperGame = isSuperGame
            finishModel.questionsCount = questionsCount
            BattleResultFragment.open(opponent, finishModel)
            SceneService.getInstance().killFragments(FRAGMENT_NAME)
        }, {
            QuizUtils.noop(it.toString())
            // If finishing fails, the screen closes without a result.
            finishScreen()
        })
    }

    override fun onPause() {
        // Shake animations are stopped whenever the screen pauses.
        for (button in answerButtons) {
            button.stopShake()
        }
        super.onPause()
    }

    override fun onViewCleanup() {
        // Every request is cancelled, so none of their callbacks runs after cleanup; the delayed
        // runnables check isAdded instead.
        nextQuestionView.battleEmojiHelper.stop()
        counter.stopTimer()
        stateRequest?.cancel()
        questionRequest?.cancel()
        answerRequest?.cancel()
        checkRequest?.cancel()
        finishRequest?.cancel()
    }

    companion object {

        const val FRAGMENT_NAME = "GAME_VIEW"

        /**
         * onCreate reads these arguments back under the same keys.
         */
        fun start(isRandom: Boolean, noPrize: Boolean) {
            val me = GameFragment()
            me.arguments = Bundle().apply {
                putBoolean("is_random", isRandom)
                putBoolean("no_prize", noPrize)
            }
            me.addToScene()
        }
    }
}
