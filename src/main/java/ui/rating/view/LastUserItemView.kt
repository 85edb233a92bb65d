/*
 * Wraps a UserItemView in a FrameLayout that carries the bottom-row background, and forwards bind
 * to it. The inner row is made transparent so that background shows through. onMeasure makes the
 * wrapper 4dp taller than UserItemView.getHeight(), and the row is pinned to the top, so the extra
 * space lies below it.
 */
package ui.rating.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.vk.quiz.R
import core.toDp
import models.UserModel

class LastUserItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val item = UserItemView(context)

    init {
        setBackgroundResource(R.drawable.bg_user_bottom)

        item.setBackgroundColor(Color.TRANSPARENT)
        addView(item, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    fun bind(position: Int, userModel: UserModel) {
        item.bind(position, userModel)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(UserItemView.getHeight() + 4f.toDp(), MeasureSpec.EXACTLY)
        )
    }
}
