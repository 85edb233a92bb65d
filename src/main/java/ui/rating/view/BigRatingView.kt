/*
 * Draws a podium of the top three users as three equal columns. Each column holds an avatar, a
 * formatted value, a first name and a numbered coloured block whose height depends on the place.
 * setUsers clears and rebuilds all children on every call.
 */
package ui.rating.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.widgets.CleverImage
import core.ButtonBackgrounds
import core.centeredLayoutParams
import core.toDp
import kit.KitTextView
import models.UserModel

class BigRatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {

        private val AVATAR_SIZE = 56f.toDp()

        /**
         * Indexed by place number, so entry 0 only fills the slot that places 1 to 3 skip over.
         */
        private val PLACE_COLORS = intArrayOf(
                0,
                Color.parseColor("#4D8BFF"),
                Color.parseColor("#7ED321"),
                Color.parseColor("#E35083")
        )

        // badge heights in dp, indexed by place
        private val PLACE_SHIFTS = intArrayOf(0, 88, 66, 44)
    }

    init {
        orientation = HORIZONTAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width follows the size the parent offers, and height is forced to 212dp whatever the
        // parent asks for.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(212f.toDp(), MeasureSpec.EXACTLY)
        )
    }

    fun setUsers(users: List<UserModel>) {
        // Removing the old children first lets a recycled header be rebound without stacking a
        // second podium. With fewer than three users the view stays empty.
        removeAllViews()
        if (users.size >= 3) {
            // second place on the left, first in the middle, third on the right
            addPlace(users[1], 2)
            addPlace(users[0], 1)
            addPlace(users[2], 3)
        }
    }

    /**
     * Each column gets weight 1 of the row. Its stack is bottom-aligned inside a FrameLayout, so
     * the columns line up at the bottom and a taller badge lifts the avatar higher. For example,
     * place 1 with an 88dp badge sits 22dp above place 2 with its 66dp badge.
     */
    private fun addPlace(model: UserModel, place: Int) {
        val placeLayout = FrameLayout(context).apply {
            addView(LinearLayout(context).apply {
                orientation = VERTICAL

                addView(CleverImage(context).apply {
                    loadAvatar(model.photoBig)
                }, centeredLayoutParams(AVATAR_SIZE, AVATAR_SIZE))

                addView(createValueView(Color.WHITE).apply {
                    // The %d format requires model.value to be an integral type; any other type
                    // fails when it is formatted.
                    text = String.format("%d ₽", model.value)
                    setPadding(0, 8f.toDp(), 0, 0)
                }, centeredLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

                addView(createValueView(Color.parseColor("#80ffffff")).apply {
                    text = model.firstName
                    setPadding(0, 2f.toDp(), 0, 0)
                }, centeredLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

                addView(createPlaceBadge(place), centeredLayoutParams(56f.toDp(), PLACE_SHIFTS[place].toFloat().toDp()).apply {
                    topMargin = 8f.toDp()
                })
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }

        addView(placeLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f).apply {
            gravity = Gravity.CENTER
        })
    }

    private fun createValueView(aColor: Int) = KitTextView(context).apply {
        setTextColor(aColor)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
    }

    private fun createPlaceBadge(place: Int) = KitTextView(context).apply {
        text = "$place"

        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)

        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        setPadding(0, 0, 0, 6f.toDp())

        // place must be 1 to 3 to get one of the defined colours; larger values would overrun
        // PLACE_COLORS and PLACE_SHIFTS.
        background = ButtonBackgrounds.createBackground(PLACE_COLORS[place], 12)
    }
}
