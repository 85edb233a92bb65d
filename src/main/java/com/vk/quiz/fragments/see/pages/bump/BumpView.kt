package com.vk.quiz.fragments.see.pages.bump

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CleverTextView
import com.vk.quiz.widgets.CleverYellowButton
import com.vk.quiz.widgets.LottieView
import core.toDp

/**
 * A ScrollView takes a single child, so all content sits inside container.
 */
class BumpView(context: Context) : ScrollView(context) {

    private val container = LinearLayout(context)
    private val animation: LottieView
    private val closeButton: View
    private val titleView: CleverTextView
    private val descView: CleverTextView
    private val actionButton: CleverYellowButton

    init {
        addView(container)
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        val innerRow = FrameLayout(context)

        // The animation and close button share one row of the same height. The close button
        // overlays the right side of the animation.
        animation = LottieView(context).also {
            it.scaleType = ImageView.ScaleType.CENTER_INSIDE
            innerRow.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, QuizUtils.dpToPx(78f)))
        }
        closeButton = View(context).also {
            it.setBackgroundResource(R.drawable.ic_close_white36dp)
            innerRow.addView(it, FrameLayout.LayoutParams(36f.toDp(), 36f.toDp()).apply {
                marginEnd = 8f.toDp()
                gravity = Gravity.RIGHT
            })
        }
        container.addView(innerRow, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, QuizUtils.dpToPx(78f)))

        titleView = CleverTextView(context).also {
            it.setTextColor(Color.WHITE)
            it.typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
            it.setTextSize(20)
            it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            container.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        descView = CleverTextView(context).also {
            it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            it.setTextColor(Color.WHITE)
            it.setTextSize(14)
            it.typeface = Live.getTypeface(Live.FontType.TYPE_REGULAR)
            container.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }

        actionButton = CleverYellowButton(context).also {
            it.setTextSize(16f)
            it.setPadding(QuizUtils.dpToPx(16f), QuizUtils.dpToPx(8f), QuizUtils.dpToPx(16f), QuizUtils.dpToPx(8f))
            // The container's CENTER_HORIZONTAL gravity centres this WRAP_CONTENT button across
            // the width.
            container.addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
                topMargin = QuizUtils.dpToPx(12f)
            })
        }

        setBackgroundResource(R.drawable.see_bump_small_background)
    }

    /**
     * An animationRes of 0 leaves any current animation untouched. The three texts are always
     * replaced, even with empty strings.
     */
    fun setContent(animationRes: Int, title: String, desc: String, buttonTitle: String) {
        if (animationRes != 0) {
            animation.setAnimation(animationRes)
            animation.playAnimation()
        }
        titleView.text = title
        descView.text = desc
        actionButton.text = buttonTitle
    }

    /**
     * Replaces any earlier listener. The close button has its own setter below.
     */
    fun setButtonClickListener(listener: View.OnClickListener) {
        actionButton.setOnClickListener(listener)
    }

    fun setCloseButtonClick(listener: View.OnClickListener) {
        closeButton.setOnClickListener(listener)
    }
}
