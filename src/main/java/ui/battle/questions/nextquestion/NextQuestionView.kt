/*
 * Shows the screen between battle questions: a large question number over a ring of answer dots,
 * two player EmojiViews side by side, and an emoji bar with a hint at the bottom. showQuestion
 * counts its calls, fades the view in, records the previous answer on RoundDotsView, grows the
 * dots and number panel into place, and posts the caller's listener 3000 ms later. hide shrinks
 * these parts out and then sets the view GONE. The emoji bar and both EmojiViews are handed to
 * BattleEmojiHelper, which gets a round number and is started on each shown question and stopped
 * on hide.
 */
package ui.battle.questions.nextquestion

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.storage.BattleEmojiHelper
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverTextView
import core.format
import core.toDp
import models.CoinGiftModel

internal class NextQuestionView @JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

    private val dots: RoundDotsView = RoundDotsView(context)
    private val counter: CleverTextView
    private val questionPanel: LinearLayout
    private var emojiBar: LinearLayout
    private var leftEmoji: EmojiView
    private var rightEmoji: EmojiView

    // Number of showQuestion calls so far; it is only incremented, and it becomes both the counter
    // text and, minus two, the round given to battleEmojiHelper.
    private var shownCount: Int = 0
    private var emojiHint: CleverTextView
    var battleEmojiHelper: BattleEmojiHelper

    // When true, showQuestion leaves the emoji bar and hint hidden and does not touch
    // battleEmojiHelper.
    var hideEmojis = false

    init {

        counter = CleverTextView(context)
        counter.setTextColor(0xffffffff.toInt())
        counter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44f)
        counter.setTypeface(Live.getTypeface(Live.FontType.TYPE_EXTRABOLD))

        questionPanel = LinearLayout(context)
        questionPanel.gravity = Gravity.CENTER
        questionPanel.orientation = LinearLayout.VERTICAL

        emojiBar = LinearLayout(context)
        leftEmoji = EmojiView(context)
        rightEmoji = EmojiView(context)
        emojiHint = CleverTextView(context)
        battleEmojiHelper = BattleEmojiHelper(context, emojiBar, leftEmoji, rightEmoji)


        // Starts transparent so the first showQuestion fades it in.
        this.alpha = 0f
        setBackgroundColor(0xff7e17e6.toInt())
        // The same params object is used for dots and questionPanel, so the number panel sits in
        // the same 190 dp box, centred and lifted by 140 dp, and is drawn over the dots.
        var lp = FrameLayout.LayoutParams(190f.toDp(), 190f.toDp())
        lp.gravity = Gravity.CENTER
        lp.topMargin = -140f.toDp()
        addView(dots, lp)
        addView(questionPanel, lp)

        var counterLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        counterLp.gravity = Gravity.CENTER
        questionPanel.addView(counter, counterLp)

        val tvQuestion = CleverTextView(context)
        tvQuestion.setTextColor(0xffffffff.toInt())
        tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        tvQuestion.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM))
        tvQuestion.alpha = 0.56f
        tvQuestion.text = format(R.string.question)
        val tvQuestionLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvQuestionLp.gravity = Gravity.CENTER
        questionPanel.addView(tvQuestion, tvQuestionLp)


        lp = FrameLayout.LayoutParams(160f.toDp(), 160f.toDp())
        lp.gravity = Gravity.CENTER
        lp.topMargin = 20f.toDp()
        addView(leftEmoji, lp)
        // Each EmojiView is 160 dp wide and centred, so shifting by half its width puts the left
        // view's right edge and the right view's left edge on the centre line.
        leftEmoji.translationX = (-80f).toDp().toFloat()

        lp = FrameLayout.LayoutParams(160f.toDp(), 160f.toDp())
        lp.gravity = Gravity.CENTER
        lp.topMargin = 20f.toDp()
        addView(rightEmoji, lp)
        rightEmoji.translationX = 80f.toDp().toFloat()

        emojiBar.gravity = Gravity.CENTER_HORIZONTAL
        emojiBar.orientation = LinearLayout.HORIZONTAL
        emojiBar.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        emojiBar.dividerDrawable = ContextCompat.getDrawable(context, R.drawable.vertical_fake_divider_16)
        lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        lp.bottomMargin = 48f.toDp()
        addView(emojiBar, lp)

        // Stays hidden until showQuestion runs for the second time.
        emojiBar.visibility = View.GONE

        emojiHint.setTextColor(0xffffffff.toInt())
        emojiHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        emojiHint.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM))
        emojiHint.text = format(R.string.send_emoji_to_opponent)
        emojiHint.alpha = 0.56f
        emojiHint.visibility = View.GONE
        lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        lp.bottomMargin = 16f.toDp()
        addView(emojiHint, lp)
    }

    fun setSuperGame(coinGiftModel: CoinGiftModel){
        setBackgroundResource(R.drawable.gradient_red_vertical2)
    }

    // Start pose for animateIn: 60% scale and transparent; animateIn then grows the view to full
    // size after 250 ms, over 300 ms.
    private fun setViewInitState(view: View) {
        view.alpha = 0f
        view.scaleX = 0.6f
        view.scaleY = 0.6f
    }

    private fun animateIn(view: View) {
        view.animate().scaleX(1.0f).scaleY(1.0f).alpha(1f).setStartDelay(250)
                .setDuration(300).setInterpolator(DecelerateInterpolator()).start()
    }

    // Stops battleEmojiHelper on each call, then grows the view to 140% while fading it out over
    // 300 ms with no delay.
    private fun animateOut(view: View) {
        battleEmojiHelper.stop()

        view.animate().scaleX(1.4f).scaleY(1.4f).alpha(0f).setStartDelay(0)
                .setDuration(300).setInterpolator(LinearInterpolator()).start()
    }

    interface DelayedListener {
        fun onDelayElapsed()
    }

    // Posted with postDelayed; a null listener makes it do nothing.
    internal class DelayedRunnable(private val listener: DelayedListener?): Runnable{
        override fun run() {
            listener?.onDelayElapsed()
        }
    }

    fun showQuestion(prevAnswerCorrect: Boolean?, callback: DelayedListener?) {
        // Trace: the first call gives shownCount 1, counter "1", bar hidden and round -1; the
        // second gives counter "2", bar and hint visible and round 0.
        shownCount++

        if(!hideEmojis) {
            if (shownCount > 1) {
                emojiBar.visibility = View.VISIBLE
                emojiHint.visibility = View.VISIBLE

            }

            battleEmojiHelper.setRound(shownCount - 2)
            battleEmojiHelper.start()
        }

        setViewInitState(dots)
        setViewInitState(questionPanel)

        counter.text = shownCount.toString()

        visibility = View.VISIBLE
        // animate() reuses one ViewPropertyAnimator per view, so this listener replaces the one
        // set by hide; it fades the whole screen in over 250 ms.
        animate().alpha(1f).setDuration(250).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                alpha = 1.0f
            }
        }).start()
        // Resets progress to -1 and cancels the previous count and pulse animators before
        // animateProgress creates new ones.
        dots.stopAnimations()

        // Null adds nothing, so the ring's answer count stays as it was.
        if (prevAnswerCorrect != null) {
            dots.setPrevAnsewerCorrect(prevAnswerCorrect)
        }

        animateIn(dots)
        animateIn(questionPanel)
        // animateIn waits 250 ms and runs for 300 ms, so the dots start filling at 650 ms, which
        // is 100 ms after the panel reaches full size.
        dots.animateProgress(650L)

        // The listener runs 3000 ms after this call, on the UI thread.
        postDelayed(DelayedRunnable(callback), 3000)
    }

    fun hide() {
        animateOut(questionPanel)
        animateOut(dots)
        // The start delay is set to 0 because the shared animator keeps values from earlier
        // animations; this listener replaces the one set by showQuestion.
        animate().alpha(0f).setStartDelay(0).setDuration(300).setListener(object: AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                // Runs after the 300 ms fade, so the dots stop only once hidden; GONE then removes
                // the view from layout and touch handling.
                dots.stopAnimations()
                visibility = View.GONE
            }
        }).start()
    }

    // Setting this forwards the count to the dot ring, which otherwise draws its default of seven.
    var questionsCount: Int = 0
        set(questionsCount) {
            field = questionsCount
            dots.dotsCount = questionsCount
        }
}
