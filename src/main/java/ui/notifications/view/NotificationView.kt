/*
 * Renders one incoming battle invite row at a fixed 60dp height: an avatar, the invite text and a
 * play button sit on a front content layer, with a hidden cancel label in a layer behind it. bind
 * stores the game, fills the avatar and text from the chosen user and the topic, and hides the
 * cancel label again. getOverlayView returns the front layer, and setTouchMove scales and fades
 * the cancel label according to a horizontal offset. Tapping play loads the stored game through
 * BattleStartGameHelper. The companion also supplies the shared inset and the time helper that
 * OutNotificationView uses.
 */
package ui.notifications.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.storage.BattleStartGameHelper
import app.storage.SharedStore
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverImage
import core.format
import core.toDp
import kit.KitTextView
import kotlin.math.abs
import models.battle.BattleGameModel

class NotificationView
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleRes), View.OnClickListener {

    private val avatar: CleverImage
    private val topicText: KitTextView
    // This is the only child that registers this view's onClick, so only a tap on the play area
    // starts the battle.
    private val playButton: KitTextView
    private val content: LinearLayout
    // Full-size back layer, added before content, so content draws over it. The cancel label is
    // pinned to its end edge.
    private val cancelContainer: FrameLayout
    private val cancelText: KitTextView
    // Game from the last bind. It stays null until bind is called, and onClick then passes id 0.
    private var game: BattleGameModel? = null

    init {
        avatar =
                CleverImage(context).apply {
                    applyCircleStyle()
                }

        topicText =
                KitTextView(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    maxLines = 2
                    setTextColor(Color.parseColor("#B3ffffff"))
                    typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
                    setPadding(10f.toDp(), 0, 10f.toDp(), 0)
                }

        playButton =
                KitTextView(context).apply {
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    text = format(R.string.play).toUpperCase()
                    typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
                    setPadding(paddingLarge, 0, paddingLarge, 0)
                    setOnClickListener(this@NotificationView)
                }

        content =
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setBackgroundResource(R.drawable.bg_notification_item)
                }

        cancelContainer =
                FrameLayout(context).apply { setPadding(paddingLarge, paddingLarge, paddingLarge, paddingLarge) }

        // The label starts with alpha 0 and scale 0, the same hidden state that resetCancel
        // restores.
        cancelText =
                KitTextView(context).apply {
                    text = format(R.string.notification_cell_cancel).toUpperCase()
                    alpha = 0F
                    setTextColor(Color.WHITE)
                    typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    setPadding(0, 0, paddingLarge, 0)
                    setScale(0f)
                    limitToSingleLine()
                }

        cancelContainer.addView(
                cancelText,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END)
        )

        // Added first so that content, added last, covers the cancel label until content is moved
        // aside.
        addView(cancelContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        content.apply {
            addView(
                    avatar,
                    LinearLayout.LayoutParams(avatarSize, avatarSize).apply {
                        setMargins(paddingLarge, paddingLarge, 0, 0)
                    }
            )
            // Weight 1 lets the text take whatever width is left after the avatar, the 1dp divider
            // and the 86dp play button.
            addView(
                    topicText,
                    LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1f
                    )
            )
            addView(
                    View(context).apply { setBackgroundColor(ColorUtils.setAlphaComponent(Color.WHITE, 24)) },
                    LinearLayout.LayoutParams(1f.toDp(), LinearLayout.LayoutParams.MATCH_PARENT)
            )
            addView(
                    playButton,
                    LinearLayout.LayoutParams(86f.toDp(), LinearLayout.LayoutParams.MATCH_PARENT)
            )
        }

        // Only content is inset horizontally by paddingLarge; the cancel layer behind it spans the
        // full width.
        addView(
                content,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                    setMargins(paddingLarge, 0, paddingLarge, 0)
                }
        )
    }

    // Returns the cancel label to its hidden start state. bind calls this so a re-bound row starts
    // hidden, whatever the previous touch movement left.
    fun resetCancel() {
        cancelText.apply {
            alpha = 0F
            setScale(0F)
        }
    }

    // The boolean is passed straight to gameModel.getUser to pick the user shown. The topic is
    // looked up in SharedStore by topic_id.
    fun bind(gameModel: BattleGameModel,  boolean: Boolean) {
        this.game = gameModel
        val topic = SharedStore.instance.getBattleTopic(gameModel.topic_id)
        val user = gameModel.getUser(boolean)
        avatar.loadAvatar(user.photoMedium)

        setInviteText(
            topicText,
            user.firstName!!,
            topic.name,
            topic.getEmojiURL()
        )

        resetCancel()
    }

    // Returns the front layer, not this view, so moving it leaves the cancel layer underneath in
    // place.
    fun getOverlayView(): View {
        return content
    }

    // Only abs(x) matters, so either direction gives the same result. The full-reveal distance is
    // 28dp plus the label's measured width; before the label is measured, that width counts as 0.
    // Example at 1px per dp with a 52px label: cancelWidth is 80, so x = -40 gives lerp 0.5 for
    // both scale and alpha, and any abs(x) of 80 or more clamps both to 1.
    fun setTouchMove(x: Float) {

        val cancelWidth = 14f.toDp() * 2 + cancelText.measuredWidth
        when {
            abs(x) >= cancelWidth -> {
                cancelText.apply {
                    setScale(1f)
                    alpha = 1f
                }
            }
            abs(x) == 0f -> {
                cancelText.apply {
                    setScale(0f)
                    alpha = 0f
                }
            }
            else -> {
                val lerp = abs(x) / cancelWidth
                cancelText.apply {
                    setScale(lerp)
                    alpha = lerp
                }
            }
        }
    }

    // Uses the id of the game from the latest bind, or 0 when bind has not run yet.
    override fun onClick(v: View?) {
        BattleStartGameHelper(context, game?.id ?: 0).loadIncomingBattle()
    }

    // Forces the width to the size the parent offers and the height to 60dp, both EXACTLY,
    // whatever modes were passed in. The children are therefore measured against a fixed row box.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(60f.toDp(), MeasureSpec.EXACTLY)
        )
    }

    // These dimensions are converted with toDp once, when the companion is first initialized, and
    // are shared by all rows.
    companion object {
        private val avatarSize = 32F.toDp()
        private val paddingSmall = 12f.toDp()
        private val paddingLarge = 14f.toDp()
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val crossPath = Path()

        init {
            val floatsToDp = 1f.toDp()
            strokePaint.color = Color.WHITE
            strokePaint.strokeWidth = floatsToDp.toFloat()
            strokePaint.style = Paint.Style.STROKE

            val start = floatsToDp
            val end = paddingSmall.toFloat()
            val startToFloat = start.toFloat()

            crossPath.apply {
                moveTo(startToFloat, startToFloat)
                lineTo(end, end)
                lineTo(startToFloat, end)
                lineTo(end, startToFloat)
                moveTo(startToFloat, startToFloat)
                lineTo(startToFloat, end)
                lineTo(end, end)
                lineTo(end, startToFloat)
                close()
            }
        }

        /**
         * Sets the text from the user_invites_to_battle string formatted with shortName.
         */
        fun setInviteText(textView: KitTextView, shortName: String, topicName: String, urlIcon: String) {
            val string = format(R.string.user_invites_to_battle, shortName)
            textView.text = string
        }

        /**
         * Exposes the 14dp inset so OutNotificationView uses the same horizontal padding as these
         * rows.
         */
        fun getPaddingLarge(): Int {
            return paddingLarge
        }

        /**
         * Whole seconds since the epoch, truncated by integer division. OutNotificationView
         * subtracts model.time from it as seconds.
         */
        fun currentTimeSeconds(): Long {
            return System.currentTimeMillis() / 1000L
        }
    }
}
