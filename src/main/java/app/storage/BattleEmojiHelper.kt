/*
 * Runs the emoji exchange during a battle. start builds a row of tappable emoji views from
 * SharedStore and begins polling the server for the opponent's emoji id. Each tap shows the chosen
 * emoji on the player's own view at once and sends it with the current battle id and round. The
 * poll loop runs on the main thread, so it can update the opponent's view directly whenever the id
 * changes. stop cancels both the loop and the in-flight check request, and start can run again
 * afterwards.
 */
package app.storage

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import api.ApiException
import app.net.CheckEmojiRequest
import app.net.SendEmojiRequest
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverImage
import core.toDp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import models.UserModel
import models.battle.BattleEmoji
import ui.battle.questions.nextquestion.EmojiView
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class BattleEmojiHelper(
        private val context: Context,
        private val emojisLayout: LinearLayout,
        private val meEmoji: EmojiView,
        val opponentEmoji: EmojiView) {

    private var pollJob: Job? = null

    /**
     * Read when an emoji is sent, so setBattleId must come before any tap; converted to Int for
     * the request.
     */
    private var battleId: Long = 0L
    /**
     * A negative round stops start from building the emoji row.
     */
    private var round: Int = 0
    /**
     * Stays null until start builds the row, so later start calls don't add the views a second
     * time.
     */
    private var emojis: ArrayList<BattleEmoji>? = null
    /**
     * Opponent emoji id last seen by the poll loop; start resets it to 0 so the first non-zero id
     * gets shown.
     */
    private var currentEmojiId: Int = 0

    /**
     * Holds only the latest check request, which is the one stop cancels.
     */
    private var request: CheckEmojiRequest? = null

    fun setRound(round: Int) {
        this.round = round
    }

    fun setBattleId(battleId: Long) {
        this.battleId = battleId
    }

    /**
     * The send result and any error are both ignored, so the player's view shows the emoji even if
     * the send fails.
     */
    private fun sendEmoji(emoji: BattleEmoji) {
        meEmoji.setEmojiUrl(emoji.url)
        val request = SendEmojiRequest(emoji.id, battleId.toInt(), round)
        request.executeAsync(NoOpBooleanCallback, IgnoreResultCallback)
    }

    fun showPlayerEmojis(me: UserModel?, myEmojiId: Int,
                         opponent: UserModel?, opponentEmojiId: Int) {
        meEmoji.bindUser(me, myEmojiId)
        opponentEmoji.bindUser(opponent, opponentEmojiId)
    }

    /**
     * Turns the callback request into a suspend call; a failed check resumes with 0 instead of
     * throwing, so the poll loop keeps running.
     */
    suspend fun awaitEmojiId(): Int {
        return suspendCoroutine { cont ->
            this.request = CheckEmojiRequest()
            request?.executeAsync(PollResumeCallback(cont), PollErrorCallback(cont))
        }
    }

    /**
     * A second start while polling is under way doesn't launch another loop.
     */
    private fun startPolling() {
        if (this.pollJob != null) {
            return
        }
        // GlobalScope ties the loop to no lifecycle, so only stop ends it.
        pollJob = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                val emojiId = awaitEmojiId()
                if (emojiId != currentEmojiId) {
                    currentEmojiId = emojiId
                    // An id with no stored emoji, such as the 0 from a failed check, changes
                    // currentEmojiId but leaves the view as it was.
                    val emoji = SharedStore.instance
                            .getItem<BattleEmoji>(BattleEmoji::class.java, emojiId)
                    if (emoji != null) {
                        opponentEmoji.setEmojiUrl(emoji.url)
                    }
                }
                // The wait starts after each reply, so one cycle takes the request time plus 300
                // ms.
                delay(300L)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        // Clearing the job lets a later startPolling launch a new loop.
        pollJob = null
        request?.cancel()
    }

    fun start() {
        this.currentEmojiId = 0
        startPolling()
        if (this.emojis == null && round >= 0) {
            this.emojis = SharedStore.instance.query(BattleEmoji::class.java).findAll<BattleEmoji>()
            emojis?.forEach { emoji: BattleEmoji ->
                val padding = 7f.toDp()
                val emojiView = CleverImage(context)
                emojiView.loadSmallCached(emoji.url)
                emojiView.setPadding(padding, padding, padding, padding)
                emojiView.setBackgroundResource(R.drawable.circle_white_transparent_20)
                emojisLayout.addView(emojiView, LinearLayout.LayoutParams(44f.toDp(), 44f.toDp()))

                emojiView.setOnClickListener(EmojiClickListener(emoji, padding, this))
            }
        }
    }

    private class EmojiClickListener(
            private val emoji: BattleEmoji,
            private val padding: Int,
            private val emojiHelper: BattleEmojiHelper
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Shrinks the tapped view to 80% and back to full size over 400 ms.
            val animator = ValueAnimator.ofFloat(1.0f, 0.8f, 1.0f)
            animator.addUpdateListener(ScaleAnimatorListener(v))

            animator.interpolator = DecelerateInterpolator()
            animator.duration = 400L
            animator.start()

            emojiHelper.sendEmoji(emoji)
        }
    }

    private class ScaleAnimatorListener(private val v: View) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            v.scaleX = value
            v.scaleY = value
        }
    }

    private object NoOpBooleanCallback : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) { /*noop*/ }
    }

    private class PollResumeCallback(private val cont: Continuation<Int>) : Function1<Int, Unit> {
        override fun invoke(emojiId: Int) {
            cont.resume(emojiId)
        }
    }

    private class PollErrorCallback(private val cont: Continuation<Int>) : Function1<ApiException, Unit> {
        override fun invoke(error: ApiException) {
            cont.resume(0)
        }
    }

    private object IgnoreResultCallback : Function1<ApiException, Unit> {
        override fun invoke(error: ApiException) {
            // noop
        }
    }
}
