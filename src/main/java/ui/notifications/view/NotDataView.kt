/*
 * Shows the no-invites message: a bold title, a regular description and a call-friend button,
 * stacked vertically and centered within the frame. The children are created in field
 * initializers, so they already exist when the init block adds them. Every instance shares one
 * stateless click listener, which opens InviteUserFragment.
 */
package ui.notifications.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.config.AppConfig
import core.toDp
import kit.KitButton
import kit.KitTextView
import ui.battle.invite.InviteUserFragment

/**
 * Отображение "У вас нет новых приглашений в игру"
 */
class NotDataView
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleRes) {

    private val appConfig = AppConfig.getInstance()
    // Vertical stack for the title, description and button. It is wrapped to its content and
    // centered inside the frame, so the whole group sits in the middle of whatever space the
    // parent gives.
    private val container = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    private val titleView = KitTextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22F)
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
        text = context.getString(R.string.no_invites)
        setTextColor(Color.WHITE)
    }
    private val descriptionView = KitTextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        typeface = Live.getTypeface(Live.FontType.TYPE_REGULAR)
        text = context.getString(R.string.no_invites_descr)
        setTextColor(Color.WHITE)
    }

    // The click goes through the shared CallFriendClickListener.instance rather than a per-view
    // lambda, so every NotDataView opens the same invite screen.
    private val callButton =
            KitButton(context).apply {
                text = context.getString(R.string.call_friend)
                style = 1
                applyDefaultStyle()
                setOnClickListener(CallFriendClickListener.instance)
            }

    // The order of the addView calls sets the vertical order: title first, then the description
    // 4dp below it, then the button 10dp below that. Each child is centered horizontally by its
    // own layout-param gravity.
    init {

        container.addView(
                titleView,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
        )

        container.addView(
                descriptionView,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 4f.toDp(), 0, 0)
                    gravity = Gravity.CENTER
                }
        )

        container.addView(
                callButton,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 10f.toDp(), 0, 0)
                    gravity = Gravity.CENTER
                }
        )
        // The container wraps its content, and Gravity.CENTER places the block in the middle of
        // the frame both horizontally and vertically.
        addView(
                container,
                LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                )
        )
    }

    // The private constructor leaves the companion's instance as the only object of this class.
    // onClick ignores the clicked view and opens InviteUserFragment.
    open class CallFriendClickListener private constructor() : View.OnClickListener {

        override fun onClick(v: View) {
            InviteUserFragment.open()
        }

        companion object {
            val instance = CallFriendClickListener()
        }

    }
}
