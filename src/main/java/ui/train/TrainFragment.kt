/*
 * Runs a quiz practice screen in two modes: a plain training round, or a QR mode entered when the
 * arguments carry a QR code payload. createContentView builds the views and shows a spinner. It
 * then either requests questions at once or waits behind an intro overlay. The questions arrive
 * through event 7, and onReadyToLoad then shows the first one. In training mode onAnswered grades
 * locally against the question and moves on after a pause, while in QR mode it sends the chosen
 * answer to the VK API and shows a result overlay. questionIndex, correctCount and answerId are
 * shared across these callbacks, and finishScreen turns the score into a closing dialog.
 */
package ui.train

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.bosphere.fadingedgelayout.FadingEdgeLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.fragments.questions.views.Counter
import com.vk.quiz.fragments.questions.views.Popup
import com.vk.quiz.fragments.questions.views.QuestionButton
import com.vk.quiz.fragments.questions.views.WordsAnimatedTextView
import com.vk.quiz.helpers.EventDispatcher
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.helpers.SoundPlayer
import com.vk.quiz.helpers.StatTracker
import com.vk.quiz.helpers.TintedDrawable
import com.vk.quiz.widgets.AlertDialogWrapper
import com.vk.quiz.widgets.CleverButton
import com.vk.quiz.widgets.CleverTextView
import com.vk.quiz.widgets.CoinSpinner
import com.vk.quiz.widgets.LottieView
import com.vk.quiz.widgets.coinsanimations.CleverCoinsExplosion2
import com.vk.sdk.api.VKError
import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.VKResponse
import api.ApiClient
import kit.KitFragment
import models.QuestionObject
import org.json.JSONException
import java.util.Locale

/**
 * Acts as the listener for its own answer buttons, for dispatcher events and for dialog
 * cancellation.
 */
class TrainFragment : KitFragment(), DialogInterface.OnCancelListener, QuestionButton.QuestionButtonListener, EventDispatcher.EventListener {
    private lateinit var coinExplosion: CleverCoinsExplosion2
    private lateinit var coinSpinner: CoinSpinner
    /**
     * Set only by the closing dialog's close button. After that, finishScreen returns at once and
     * the dialog's cancel handler no longer finishes the screen.
     */
    private var finished = false
    private lateinit var questionTextView: WordsAnimatedTextView
    private lateinit var answerButtons: Array<QuestionButton>
    private lateinit var counter: Counter
    private lateinit var contentLayout: FrameLayout
    private lateinit var popup: Popup
    private lateinit var dialogView: View

    /**
     * Replaced by the first argument of event 7 and read only by the closing dialog's cancel
     * handler.
     */
    private var questionLimit = 20
    /**
     * Points one past the question on screen: showNextQuestion increments it after display, so
     * onAnswered reads questions[questionIndex - 1].
     */
    private var questionIndex = 0
    /**
     * Counts answers that showAnswerFeedback judged correct in either mode; finishScreen divides
     * it by the question count.
     */
    private var correctCount = 0
    private var qrCodeContent: String? = null
    /**
     * True when the arguments carry a non-empty payload. It decides the grading path, whether the
     * counter runs and how finishScreen exits.
     */
    private var fromQrCode = false
    /**
     * Stays -1 until submitAnswer stores the chosen answer's id; the countdown treats a negative
     * value as nothing submitted before time ran out.
     */
    private var answerId = -1
    private var questions: List<QuestionObject> = mutableListOf()

    override val screenName get() = "TrainFragment"

    override fun onWrongClick() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Event 7 carries the question limit as an Int and then the question list; the casts throw if
     * the arguments differ in type or count.
     */
    override fun onEvent(eventType: Int, vararg args: Any?) {
        if (eventType == 7) {
            questionLimit = args[0] as Int
            questions = args[1] as List<QuestionObject>
            setDataLoaded()
        }
    }

    /**
     * Shows the first question; the spinner added in createContentView keeps turning until this
     * point.
     */
    override fun onReadyToLoad() {
        showNextQuestion()
        coinSpinner.stop()
    }

    override fun onAnswered(id: Int) {
        val question = questions[questionIndex - 1]
        // In QR mode the server grades the answer instead of the question object, so every button
        // is locked first to block a second submission.
        if (fromQrCode) {
            for (button in answerButtons)
                button.setDisableClick(true)

            submitAnswer(
                    question.getAnswer(when (id) {
                        R.id.answer1_button -> 0
                        R.id.answer2_button -> 1
                        R.id.answer3_button -> 2
                        else -> -1
                    }).id,
                    when (id) {
                        R.id.answer1_button -> 0
                        R.id.answer2_button -> 1
                        R.id.answer3_button -> 2
                        else -> -1
                    }
            )
            return
        }

        // In training mode every button fills to 100 if the question marks its index right and to
        // 0 otherwise, so a wrong pick still reveals the right answer. Only the tapped button
        // triggers the sound and popup.
        for ((index, button) in answerButtons.withIndex()) {
            button.setDisableClick(true)

            if (question.isRight(index)) {
                button.animateProgressWithReset(100, true, false)
                button.startPulse()
                if (id == button.id) {
                    showAnswerFeedback(true)
                }
            } else {
                button.animateProgressWithReset(0, true, false)
                if (id == button.id) {
                    button.startShake()
                    showAnswerFeedback(false)
                }
            }
        }

        // After 1400 ms the shakes stop, the popup collapses and the next question is shown, or
        // finishScreen runs if none remain.
        Live.postDelayed(Runnable {
            for (button2 in answerButtons) {
                button2.stopShake()
            }
            popup.playCollapse(false)
            showNextQuestion()
        }, 1400)
    }

    @SuppressLint("InflateParams")
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.question_view, null)
        val mainLayout = view.findViewById<FadingEdgeLayout>(R.id.main_layout)
        mainLayout.setFadeEdges(false, false, false, false)

        counter = view.findViewById(R.id.counter)
        coinExplosion = view.findViewById(R.id.coin_explosion)
        coinExplosion.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // 56 dp converted to pixels, used for both the spinner and the back icon.
        val size = QuizUtils.dpToPx(56f)
        coinSpinner = CoinSpinner(context)
        // The spinner runs until onReadyToLoad, once the questions have arrived.
        coinSpinner.start()

        view.findViewById<FadingEdgeLayout>(R.id.main_layout)
                .addView(coinSpinner, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        // The counter starts hidden; setupCounter makes it visible only in QR mode.
        view.findViewById<View>(R.id.spect_layout).visibility = View.GONE
        view.findViewById<View>(R.id.counter).visibility = View.GONE

        contentLayout = view.findViewById(R.id.content_layout)
        popup = view.findViewById(R.id.popup)

        val backIcon = ImageView(context)
        backIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        backIcon.setImageDrawable(TintedDrawable(R.drawable.back_arrow_24, Color.WHITE))

        // Back goes through finishScreen, so leaving mid-round in training mode still shows the
        // score dialog.
        backIcon.setOnClickListener { finishScreen() }
        contentLayout.addView(backIcon, FrameLayout.LayoutParams(size, size).also { it.setMargins(QuizUtils.dpToPx(6f), 0, 0, 0) })
        dialogView = view.findViewById(R.id.dialog_view)
        questionTextView = view.findViewById(R.id.question_text_view)
        questionTextView.setStartColor(ContextCompat.getColor(context!!, R.color.button_checked_dark))
        questionTextView.setEndColor(Color.WHITE)
        questionTextView.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD))
        questionTextView.setTypefaceCaption(Live.getTypeface(Live.FontType.TYPE_REGULAR))
        questionTextView.setTypefaceCaption(Live.getTypeface(Live.FontType.TYPE_MEDIUM))
        questionTextView.setTextSize(QuizUtils.dpToPx(24f))
        questionTextView.setCaptionTextSize(QuizUtils.dpToPx(14f))
        answerButtons = arrayOf(
                view.findViewById(R.id.answer1_button),
                view.findViewById(R.id.answer2_button),
                view.findViewById(R.id.answer3_button)
        )

        for (button in answerButtons) {
            button.setListener(this)
        }

        // The payload is read before any question is requested; startWithCode places it in the
        // arguments ahead of addToScene.
        val args = arguments
        qrCodeContent = args?.getString("qr_code_content")
        fromQrCode = !TextUtils.isEmpty(qrCodeContent)
        // QR mode waits for the intro overlay's button before loading questions, while training
        // mode loads them at once.
        if (fromQrCode) {
            showIntroOverlay(mainLayout)
        } else {
            StatTracker.getInstance().trackEvent("train_start")
            // In this branch the payload is empty or absent, and the request receives that same
            // value.
            ApiClient.loadQuestions(args?.getString("qr_code_content"))
        }

        // Wraps the layout in a frame padded by the status bar height, so the content starts below
        // the status bar.
        return FrameLayout(context).also {
            it.setBackgroundResource(R.color.colorPrimary)
            it.setPadding(0, QuizUtils.getStatusBarHeight(context!!).toInt(), 0, 0)
            it.addView(view)
        }
    }

    /**
     * Called for each shown question in QR mode. When the count reaches 0 while answerId is still
     * negative, meaning no answer was submitted, it shows the time-is-up overlay with zero coins
     * and no delay.
     */
    private fun setupCounter() {
        counter.visibility = View.VISIBLE
        counter.alpha = 1.0f
        counter.start(true)
        counter.setListener(object : Counter.CountdownListener {
            override fun onTick(seconds: Int) {
                if (seconds == 0 && answerId < 0) {
                    showResultOverlay(RESULT_TYPE_TIME_IS_UP.toInt(), 0, 0)
                }
            }
        })
    }

    override fun onViewCleanup() {
        // Paired with onViewInitialized, so the fragment stops receiving event 7 once its views
        // are torn down.
        EventDispatcher.getInstance().removeListener(this, 7)
    }

    override fun onViewInitialized() {
        EventDispatcher.getInstance().addListener(this, 7)
    }

    override fun onPause() {
        // Shakes are stopped so they do not keep running while the screen is paused.
        for (button in answerButtons) {
            button.stopShake()
        }
        super.onPause()
    }

    /**
     * Builds the overlay invisible and fills it by resultType. Victory always shows the coin line,
     * fail shows it only when rewardCoins is above 0, and time-is-up hides it. Adding the overlay
     * waits delay ms: submitAnswer passes 2000 so the pulse or shake plays first, while the
     * countdown passes 0.
     */
    private fun showResultOverlay(resultType: Int, rewardCoins: Int, delay: Int) {
        val overlayView = LayoutInflater.from(context).inflate(R.layout.train_activity_overlay, null)
        overlayView.alpha = 0.0f

        val titleText = overlayView.findViewById<CleverTextView>(R.id.title)
        val cleversText = overlayView.findViewById<CleverTextView>(R.id.clevers)
        val subtitleText = overlayView.findViewById<CleverTextView>(R.id.text)
        val imageView = overlayView.findViewById<LottieView>(R.id.image)
        val button = overlayView.findViewById<CleverButton>(R.id.button)

        imageView.setRepeatCount(0)
        button.setOnClickListener { finishScreen() }
        // resultType arrives as an Int and is narrowed back to Short to match the constants; any
        // other value leaves the overlay's default texts and animation.
        when (resultType.toShort()) {
            RESULT_TYPE_VICTORY -> {
                titleText.setText(R.string.victory)
                cleversText.visibility = View.VISIBLE
                cleversText.text = "+$rewardCoins"
                subtitleText.setText(R.string.victory_desc)
                imageView.setAnimation(R.raw.cup)
            }
            RESULT_TYPE_FAIL -> {
                titleText.setText(R.string.wrong)
                if (rewardCoins > 0) {
                    cleversText.visibility = View.VISIBLE
                    cleversText.text = "+$rewardCoins"
                }
                subtitleText.setText(R.string.wrong_desc)
                imageView.setAnimation(R.raw.sad_smile)
            }
            RESULT_TYPE_TIME_IS_UP -> {
                titleText.setText(R.string.time_is_up_sorry)
                cleversText.visibility = View.GONE
                subtitleText.setText(R.string.time_is_up_desc)
                imageView.setAnimation(R.raw.stop_timer)
            }
        }


        Handler().postDelayed({
            // The fragment view may be gone when the delay ends, and then nothing is added.
            val rootView = view ?: return@postDelayed
            for (button2 in answerButtons) {
                button2.setVisibility(View.GONE)
            }
            val mainLayout = rootView.findViewById<View>(R.id.main_layout) as ViewGroup
            mainLayout.addView(overlayView)
            // Fades in over 350 ms from the alpha of 0 set at inflation.
            overlayView.animate().alpha(1.0f).setDuration(350).start()
            imageView.playAnimation()
        }, delay.toLong())
    }

    /**
     * Plays a sound and sets the popup's icon and text. Only the correct branch adds to
     * correctCount, which finishScreen later scores.
     */
    private fun showAnswerFeedback(isCorrect: Boolean) {
        if (isCorrect) {
            correctCount++
            SoundPlayer.getInstance().playSound(R.raw.correct)
            popup.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context!!, R.drawable.ic_accept_green_24dp), null, null, null)
            popup.setBackgroundResource(R.drawable.bg_question_button)
            popup.setText(R.string.correct)

        } else {
            SoundPlayer.getInstance().playSound(R.raw.incorrect)
            popup.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context!!, R.drawable.ic_close_red_24dp), null, null, null)
            popup.setBackgroundResource(R.drawable.bg_question_button)
            popup.setText(R.string.incorrect)
        }

        popup.show(true, 0L, false)
    }

    private fun fadeInContent() {
        // Cancelling first keeps a fade still running from the previous question from interfering
        // with this one.
        contentLayout.animate().cancel()

        dialogView.alpha = 1f
        contentLayout.alpha = 0f
        contentLayout.visibility = View.VISIBLE
        // Fades from 0 to 1 over 200 ms, and the end callback pins alpha at 1.
        contentLayout.animate().alpha(1f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        contentLayout.alpha = 1f
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .setDuration(200).start()

        animateQuestionIn()
    }

    /**
     * A cancellation that reaches this listener advances to the next question.
     */
    override fun onCancel(dialog: DialogInterface?) {
        showNextQuestion()
    }

    /**
     * Calls finishScreen when the list is exhausted or the fragment is no longer added. Otherwise
     * it resets all three buttons, fills them with answers 0 to 2 and sets the caption. In
     * training mode the caption formats questionIndex + 1 and the list size, for example question
     * 3 of 10; QR mode leaves it empty.
     */
    private fun showNextQuestion() {
        if (questionIndex < questions.size && this.isAdded) {
            val question = questions[questionIndex]
            for ((index, button) in answerButtons.withIndex()) {
                button.clearFriends()
                button.setDisableClick(false)
                button.setChecked(false)
                button.reset(false)
                button.setText(question.getAnswer(index).text)
            }

            questionTextView.setContent(
                    if (fromQrCode) "" else String.format(Locale.getDefault(), getString(R.string.question_number), questionIndex + 1, questions.size),
                    question.text,
                    WordsAnimatedTextView.CaptionType.Normal
            )
            questionTextView.startAnimation()

            fadeInContent()

            // Incremented only after display, so onAnswered refers to this question as
            // questionIndex - 1.
            questionIndex++

            if (fromQrCode) {
                // Each QR question gets a fresh countdown.
                setupCounter()
            }
        } else {
            finishScreen()
        }
    }

    /**
     * Records answerId first so the countdown no longer reports time up, then sends it to
     * streamQuiz.checkFestAnswer. The response's is_correct and reward, defaulting to false and 0,
     * drive the button animation and a result overlay shown after 2000 ms. The counter is then
     * hidden with vibration off.
     */
    private fun submitAnswer(answerId: Int, answerIndex: Int) {
        this.answerId = answerId
        val button = answerButtons[answerIndex]
        val params = VKParameters()
        params.put("answer_id", answerId)
        VKRequest("streamQuiz.checkFestAnswer", params).executeWithListener(object : VKRequest.VKRequestListener() {
            override fun onComplete(vkResponse: VKResponse) {
                super.onComplete(vkResponse)
                // The response may arrive after the view is destroyed, and then it is ignored.
                if (view == null) return
                try {
                    val `object` = vkResponse.json.getJSONObject("response")
                    val isCorrect = `object`.optBoolean("is_correct", false)
                    val reward = `object`.optInt("reward", 0)
                    if (isCorrect) {
                        button.animateProgressWithReset(100, true, false)
                        button.startPulse()
                        showAnswerFeedback(true)
                    } else {
                        button.animateProgressWithReset(0, false, false)
                        button.startShake()
                    }
                    showResultOverlay((if (isCorrect) RESULT_TYPE_VICTORY else RESULT_TYPE_FAIL).toInt(), reward, 2000)
                    counter.setNeedVibrate(false)
                    counter.visibility = View.GONE
                } catch (e: JSONException) {
                    // A malformed response is handled like a request error, which ends the screen.
                    onError(null)
                }
            }

            override fun onError(error: VKError?) {
                super.onError(error)
                // In QR mode finishScreen closes the screen at once without the score dialog.
                finishScreen()
            }
        }
        )
    }

    /**
     * Slides the dialog up from 72 dp over 600 ms with deceleration. Each button's second argument
     * is the question text's total animation time minus 900, 800 and 700 in turn. For example, a
     * total of 1500 gives 600, 700 and 800, a stagger of 100.
     */
    private fun animateQuestionIn() {
        dialogView.translationY = QuizUtils.dpToPx(72f).toFloat()
        dialogView.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator(2f))
                .setDuration(600).start()

        val duration = questionTextView.totalAnimationTime
        var delay = 900
        for (button in answerButtons) {
            button.animateIn(500, duration - delay)
            delay -= 100
        }
    }

    /**
     * Used only in QR mode. The intro's button removes the overlay and only then requests
     * questions for the payload.
     */
    private fun showIntroOverlay(mainLayout: ViewGroup) {
        val inflater = LayoutInflater.from(context!!)
        val overlayView = inflater.inflate(R.layout.train_activity_overlay_intro, null)
        val button = overlayView.findViewById<CleverButton>(R.id.button)
        overlayView.findViewById<LottieView>(R.id.image).playAnimation()
        button.setOnClickListener {
            (view!!.findViewById<View>(R.id.main_layout) as ViewGroup).removeView(overlayView)
            ApiClient.loadQuestions(qrCodeContent)
        }

        mainLayout.addView(overlayView)
    }

    /**
     * QR mode, an empty list or a detached fragment finish directly, and finished blocks any
     * repeat after the close button. Otherwise it logs train_finish and shows a score dialog.
     */
    override fun finishScreen() {
        if (fromQrCode) {
            super.finishScreen()
            return
        }
        if (finished) return

        if (questions.isEmpty()) {
            super.finishScreen()
            return
        }

        if (!isAdded) {
            super.finishScreen()
            return
        }

        StatTracker.getInstance().trackEvent("train_finish")
        // Percentage of correct answers over the whole list, not only the questions shown. For
        // example, 7 of 10 gives 70 and the great-results line, 5 of 10 gives 50 and the
        // good-results line, and 4 of 10 fills the placeholder with an empty string.
        val percent = correctCount / questions.size.toFloat() * 100
        val shareStatsText = getString(R.string.train_mode_invite_friends)
        val dialogMessage = if (percent >= 70) {
            java.lang.String.format(shareStatsText, getString(R.string.train_mode_great_results))
        } else if (percent >= 50) {
            java.lang.String.format(shareStatsText, getString(R.string.train_mode_good_results))
        } else {
            java.lang.String.format(shareStatsText, "")
        }

        val builder = AlertDialogWrapper.DialogBuilder(context)
        builder.setIcon(R.drawable.ic_emoji_winking_72)

        // With no correct answers the title becomes the leaving text instead of a score.
        if (correctCount > 0) {
            builder.setTitle(getString(R.string.train_question_number, correctCount, questions.size))
        } else {
            builder.setTitle(getString(R.string.train_mode_leaving))
        }

        builder.setMessage(dialogMessage)
        builder.setNegativeButton(R.string.close_game, object : AlertDialogWrapper.ButtonCallback {
            override fun onResult(resultCode: Int) {
                finished = true
                super@TrainFragment.finishScreen()
            }
        })

        // Share sends a plain-text intent with the score and then finishes the screen; the first
        // format argument depends on whether Live.sessionCount is 1.
        builder.setNeutralButton(R.string.share, object : AlertDialogWrapper.ButtonCallback {
            override fun onResult(resultCode: Int) {
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.type = "text/plain"
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.train_share_text,
                        if (Live.sessionCount == 1) "а" else "",
                        (correctCount).toString(),
                        (questions.size).toString()))
                startActivity(share)

                super@TrainFragment.finishScreen()
            }
        })
        // Dismissing the dialog closes the screen only when questionIndex has reached
        // questionLimit and close was not already pressed; otherwise the player stays on the
        // current question.
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                if (questionIndex >= questionLimit && !finished) {
                    super@TrainFragment.finishScreen()
                }
            }
        })

        builder.show()
    }

    /**
     * Shows the training description with a Start button that adds this fragment to the scene.
     */
    fun showStartDialog(context: Context) {
        val builder = AlertDialogWrapper.DialogBuilder(context)
        builder.setTitle(R.string.train_mode)
        builder.setMessage(R.string.train_mode_desc)
        builder.setNeutralButton(R.string.start, object : AlertDialogWrapper.ButtonCallback {
            override fun onResult(resultCode: Int) {
                addToScene()
            }
        })
        builder.show()
    }

    companion object {
        /**
         * These Short constants are widened with toInt when passed to showResultOverlay and
         * narrowed back inside it.
         */
        const val RESULT_TYPE_VICTORY: Short = 0
        const val RESULT_TYPE_FAIL: Short = 1
        const val RESULT_TYPE_TIME_IS_UP: Short = 2
    }

    fun startWithCode(raw: String) {
        // The payload must be in arguments before addToScene, since createContentView reads it to
        // choose QR mode.
        arguments = Bundle().also { it.putString("qr_code_content", raw) }
        addToScene()
    }
}
