/*
 * Lays out one rating row horizontally: the place number, the avatar, the first name taking the
 * remaining width, and the value in a rounded pill. Child views are created once and added in that
 * order in init, and bind only updates their contents, so a row can be reused. The height is fixed
 * at ITEM_HEIGHT, which the companion exposes through getHeight for the wrapper rows that add
 * space around it.
 */
package ui.rating.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.widgets.CleverImage
import core.ButtonBackgrounds
import core.centeredLayoutParams
import core.toDp
import kit.KitTextView
import models.UserModel

class UserItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {

        private val ITEM_HEIGHT = 52f.toDp()

        private val PADDING_H = 20f.toDp()
        private val PADDING_V = 6f.toDp()
        private val AVATAR_SIZE = 32f.toDp()
        private val POSITION_WIDTH = 18f.toDp()
        private val SPACING = 4f.toDp()
        /**
         * Horizontal padding inside the value pill is twice the vertical padding: 8dp beside the
         * text against 4dp above and below it.
         */
        private val VALUE_PADDING = SPACING * 2

        fun getHeight() = ITEM_HEIGHT
    }

    private val positionText = KitTextView(context).apply {
        setTextColor(Color.parseColor("#80ffffff"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        setSingleLine()
    }

    private val avatar = CleverImage(context)

    private val nameText = KitTextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
        gravity = Gravity.CENTER_VERTICAL
        setSingleLine()
    }

    private val valueText = KitTextView(context).apply {
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.END
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
        background = ButtonBackgrounds.createBackground(Color.parseColor("#1Affffff"), 14)
        setPadding(VALUE_PADDING, SPACING, VALUE_PADDING, SPACING)
        setSingleLine()
    }

    init {
        setBackgroundResource(R.drawable.bg_user_default)

        setPadding(PADDING_H, PADDING_V, PADDING_H, PADDING_V)

        orientation = HORIZONTAL

        addView(positionText, centeredLayoutParams(POSITION_WIDTH, LayoutParams.MATCH_PARENT))

        addView(avatar, centeredLayoutParams(AVATAR_SIZE, AVATAR_SIZE).apply {
            marginStart = 8f.toDp()
        })

        // Weight 1 gives the name whatever width is left after the number, the avatar and the
        // value, which pushes the value to the end of the row.
        addView(nameText, centeredLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            marginStart = 10f.toDp()
            weight = 1f
        })

        addView(valueText, centeredLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(position: Int, userModel: UserModel) {
        // The number shown is whatever position the caller passes, not a rank stored in the model.
        positionText.text = "$position"

        avatar.loadAvatar(userModel.photoBig)

        nameText.text = userModel.firstName

        valueText.text = String.format("%d ₽", userModel.value)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is ignored. 52dp minus 6dp of padding at the top and bottom
        // leaves 40dp for content, which is room for the 32dp avatar.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(ITEM_HEIGHT, MeasureSpec.EXACTLY)
        )
    }
}
