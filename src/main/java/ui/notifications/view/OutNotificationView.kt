/*
 * Shows one outgoing battle invite as a horizontal row: an avatar, the name, the time left, an
 * optional bet with a coin icon, and a remind button. Its background is a layer drawable with a
 * clip layer; bind sets the clip level from how much of a 24-hour window since model.time remains.
 * bind also fills the texts and wires the remind button to send a SendGameReminderRequest,
 * cancelling any earlier request first. onDetachedFromWindow cancels the request still held. The
 * row takes its horizontal padding from NotificationView, so both kinds of rows line up.
 */
package ui.notifications.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.net.SendGameReminderRequest
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.notificators.ReminderNotificator
import core.format
import core.toDp
import kit.KitTextView
import models.UserModel
import models.battle.BattleGameModel

class OutNotificationView
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleRes) {

    // Fraction of the 24-hour window still left, recomputed on every bind and used only to set the
    // clip level.
    private var progress: Float = 0f
    private var progressClip: ClipDrawable
    private var background: LayerDrawable
    private val avatar: CleverImage
    private val textContainer: LinearLayout
    private val titleText: KitTextView
    private val timeText: KitTextView
    private val betText: KitTextView
    private val remindButton: ImageView

    private var reminder: SendGameReminderRequest? = null

    init {
        // Building from the constant state gives this view its own LayerDrawable instance, whose
        // clip layer is looked up next and driven by bind.
        background =
                (ContextCompat.getDrawable(context, R.drawable.bg_out_notification)!!.constantState!!.newDrawable() as LayerDrawable)
        // The resource must contain a ClipDrawable layer with id bg_progress; otherwise this cast
        // fails at construction.
        progressClip = (background.findDrawableByLayerId(R.id.bg_progress) as ClipDrawable)
        avatar =
                CleverImage(context).apply {
                    applyCircleStyle()
                }

        textContainer =
                LinearLayout(context).apply {
                    setPadding(padding, 0, padding, 0)
                    orientation = LinearLayout.VERTICAL
                }

        titleText =
                KitTextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
                    setTextColor(Color.WHITE)
                    limitToSingleLine()
                }

        timeText =
                KitTextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
                    setTextColor(Color.parseColor("#80ffffff"))
                    limitToSingleLine()
                }

        betText =
                KitTextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
                    setTextColor(Color.WHITE)
                    limitToSingleLine()
                }

        remindButton =
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    setImageResource(R.drawable.ic_greeting)
                    setBackgroundResource(R.drawable.bg_white_rounded_28)
                }


        setBackground(background)
        orientation = HORIZONTAL
        // Fixed 32dp avatar; the text column then takes the remaining width through weight 1, and
        // the remind button a fixed 45 by 34dp.
        addView(avatar, LayoutParams(32f.toDp(), 32f.toDp()))

        textContainer.apply {
            addView(titleText)
            addView(timeText)
            addView(betText)
        }

        addView(textContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f))

        addView(remindButton, LayoutParams(45f.toDp(), 34f.toDp()))

        // Vertical padding is this class's 12dp; horizontal padding is NotificationView's 14dp
        // inset.
        setPadding(NotificationView.getPaddingLarge(), padding, NotificationView.getPaddingLarge(), padding)
        clipToPadding = false
    }

    fun bind(model: BattleGameModel, isCurrentUserLeft: Boolean) {
        val currentTime = NotificationView.currentTimeSeconds()

        // Despite its name, timeLeft holds the seconds elapsed since model.time.
        val timeLeft = currentTime - model.time

        // Example: a model.time 6 hours ago gives timeLeft 21600, so progress = 1 - 21600/86400 =
        // 0.75.
        progress = 1f - timeLeft.toFloat() / (60 * 60 * 24)
        // ClipDrawable levels run from 0 to 10000, so a progress of 0.75 becomes level 7500 and
        // shows three quarters of the layer.
        progressClip.level = (10000 * progress).toInt()

        val outUser = model.getUser(isCurrentUserLeft)
        avatar.loadAvatar(outUser.photoMedium)

        titleText.text = UserModel.CREATOR.combineNameShort(outUser)


        // Integer division of the seconds left, floored at 0. Example: 79200 s elapsed leaves
        // 7200 s, which shows 2. When the result is 0, the minutes left in the final hour are shown.
        val remainingSeconds = maxOf(0L, 60 * 60 * 24 - timeLeft)
        val remainingHours = remainingSeconds / 60 / 60
        var remaining = remainingHours
        val label: String
        // Example: with 2700 s remaining, the hours are 0, so the minutes are 2700 % 3600 / 60 =
        // 45 and the text uses "м". After the window ends, remainingSeconds is 0 and the row shows
        // 0 with "м".
        label = if (remainingHours == 0L) {
            val remainingMin: Long = (remainingSeconds % (60 * 60)) / 60
            remaining = remainingMin
            "м"
        } else {
            "ч"
        }
        timeText.text = format(R.string.clever_game_notification_time, remaining, label)

        if (model.bet > 0) {
            val betStr = format(R.string.clever_game_notification_win, model.bet)
            val coinSpannable = SpannableStringBuilder(betStr)
            // The coin ImageSpan covers only the last character of the formatted string, so the
            // win string must end with the character the icon replaces.
            coinSpannable.setSpan(ImageSpan(context, R.drawable.coin_16), betStr.length - 1, betStr.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            betText.setText(coinSpannable, TextView.BufferType.SPANNABLE)
            betText.visibility = View.VISIBLE
        } else {
            // The text is cleared as well as hidden, so no earlier bet stays in the view.
            betText.visibility = View.GONE
            betText.text = ""
        }

        // A new listener is built on every bind and captures this model, so a click always reminds
        // about the game bound last.
        if (!model.reminded) {
            remindButton.visibility = View.VISIBLE
            remindButton.setOnClickListener(object : OnClickListener{
                override fun onClick(v: View?) {
                    startPulseAnimation()
                    // Any earlier request from this row is cancelled before the new one starts.
                    if (reminder != null) {
                        reminder!!.cancel()
                    }
                    // Kept in a field so that the next click and onDetachedFromWindow can cancel
                    // it. A true reply shows the sent message. A false reply or an error shows the
                    // already-sent message.
                    reminder = SendGameReminderRequest(model.id)
                    reminder?.executeAsync(
                            { reminded ->
                                if (reminded) {
                                    ReminderNotificator(context).showMessage(R.string.battle_reminder_sent)
                                } else {
                                    ReminderNotificator(context).showMessage(R.string.battle_reminder_already_sent)
                                }
                            },
                            { e -> ReminderNotificator(context).showMessage(R.string.battle_reminder_already_sent) }
                    )
                }

            })
        } else {
            remindButton.visibility = View.GONE
        }
    }

    // Scale runs 1, 0.5, 1 over 400ms. OvershootInterpolator(2f) pushes the fraction past 1 near
    // the end, so the last segment extrapolates and the button briefly grows past full size before
    // settling at 1.
    private fun startPulseAnimation() {
        val animator = ValueAnimator.ofFloat(1f, 0.5f, 1f)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Float
                remindButton.apply {
                            scaleX = value
                            scaleY = value
                        }
            }

        })
        animator.apply {
            interpolator = OvershootInterpolator(2f)
            duration = 400
        }
        animator.start()
    }

    // The most recent reminder request is cancelled whenever the row leaves the window; a click
    // after re-attachment starts a new one.
    override fun onDetachedFromWindow() {
        reminder?.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * 12dp, used for the row's vertical padding and the text column's side padding.
         */
        private val padding = 12f.toDp()

        private val overlayPaint: Paint

        init {
            overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            overlayPaint.color = ColorUtils.setAlphaComponent(Color.parseColor("#ffffff"), 26)
        }
    }
}
