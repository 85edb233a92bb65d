/*
 * Full-screen overlay added to the activity's content view. A darkened snapshot of the screen
 * fills its background, copies of the given views sit at their on-screen positions, and a card
 * with a title, message and one button is placed below or above them. show collects the snapshots
 * and the band they cover, buildContent builds the card, and PopupShowRunnable places the card
 * once it has been measured. The button fades the overlay out, removes it through dismiss and then
 * calls the caller's listener.
 */
package kit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.api.SceneService
import com.vk.quiz.widgets.CleverButton
import com.vk.quiz.widgets.CleverTextView
import core.toDp

class KitPopupView(context: Context) : FrameLayout(context) {

    private var title: String? = null
    private var message: String? = null
    private var buttonText: String? = null
    private var buttonListener: View.OnClickListener? = null
    private val sceneService = SceneService.getInstance()

    init {
        // Having a click listener makes the overlay clickable, so taps on it are consumed and do
        // not reach the screen beneath.
        setOnClickListener(NoOpClickListener)
    }

    /**
     * Removes the overlay from the same android.R.id.content group that show adds it to.
     */
    fun dismiss() {
        ((context as Activity?)?.window?.decorView
                ?.findViewById<View>(android.R.id.content) as ViewGroup?)?.removeView(this)
    }

    /**
     * A battle result keeps out the popups of the screens under it, not its own: those are
     * anchored to views on screen.
     */
    private fun isSceneBusy(views: Array<out View>): Boolean {
        // && binds tighter than ||, so this reads as (battle result shown and none of the views
        // visible) or SeeView shown. With no views passed, none() is true, so any battle result
        // blocks the popup.
        return sceneService.isBattleResultShown() && views.none { it.isShown } || sceneService.isSeeViewShown()
    }

    fun show(title: String?, message: String?, buttonText: String?, buttonListener: View.OnClickListener?, vararg views: View) {
        // While a battle result (over another screen's views) or SeeView is showing, the popup is
        // not shown at all.
        if (isSceneBusy(views)) {
            return
        }

        this.title = title
        this.message = message
        this.buttonText = buttonText
        this.buttonListener = buttonListener
        // The overlay starts transparent and fades in only at the end of show, after the card is
        // built and the overlay is added.
        alpha = 0f

        // Darkened snapshot of the content as the background
        val group = ((context as Activity?)?.window?.decorView?.findViewById<View>(android.R.id.content)
                as ViewGroup?) ?: return
        // Without a drawing cache for the content view, show returns before adding anything.
        group.buildDrawingCache()
        val backgroundCache: Bitmap = group.drawingCache ?: return
        if (!backgroundCache.isRecycled) {
            val blurredBitmap: Bitmap = backgroundCache.copy(backgroundCache.config, true)
            val drawable = BitmapDrawable(context.resources, blurredBitmap)
            // The copied snapshot, not the view's own cache, is darkened by the filter and used as
            // the background.
            drawable.setColorFilter(0xAA000000.toInt(), PorterDuff.Mode.MULTIPLY)
            background = drawable

            // Topmost view position and the top of the content area
            var parentTopMargin = group.height
            val rect = Rect()
            group.getGlobalVisibleRect(rect)
            // The content area's top in screen coordinates. Subtracting it from a view's global
            // top gives its y inside the overlay: with the content top at 72 px, a view whose
            // global top is 300 gets translationY 228.
            val topMargin: Int = rect.top

            // Add views content
            var maxBottom = 0
            // Each view is copied into a plain View of the same size. parentTopMargin ends as the
            // smallest copied y and maxBottom as the largest y plus height, giving the band the
            // card must avoid. If no view is copied, they stay at group.height and 0.
            for (view in views) {
                val image = View(context)
                view.buildDrawingCache()
                val cache: Bitmap = view.drawingCache ?: continue
                if (!cache.isRecycled) {
                    val blurredViewBitmap: Bitmap = cache.copy(cache.config, true)
                    image.background = BitmapDrawable(context.resources, blurredViewBitmap)
                    addView(image, LayoutParams(view.width, view.height))

                    // Position relative to the top of the content area
                    view.getGlobalVisibleRect(rect)
                    val pos = intArrayOf(rect.left, rect.top - topMargin)
                    image.translationX = pos[0].toFloat()
                    image.translationY = pos[1].toFloat()
                    if (pos[1] + view.height > maxBottom) {
                        maxBottom = (pos[1] + view.height)
                    }
                    if (pos[1] < parentTopMargin) {
                        parentTopMargin = pos[1]
                    }
                }
            }
            // Build content
            buildContent(parentTopMargin, maxBottom, group.height)
            // The overlay is added only after buildContent, so the card is already a child when
            // the overlay is attached and laid out.
            group.addView(this)
            animate().alpha(1f).start()
        }
    }

    /**
     * top and bottom are the edges of the band covered by the copied views, and groupHeight is the
     * content height, all in the overlay's coordinates. They are passed on to PopupShowRunnable.
     */
    private fun buildContent(top: Int, bottom: Int, groupHeight: Int) {
        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        val padding = 16f.toDp()
        container.setPadding(padding, padding, padding, padding)
        container.setBackgroundResource(R.drawable.bg_purple_rounded_16)
        // Kept invisible until PopupShowRunnable has read its measured height and moved it into
        // place.
        container.alpha = 0f

        val title = CleverTextView(context)
        title.setTextColor(Color.WHITE)
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        title.typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
        title.text = this.title
        container.addView(title)

        val message = CleverTextView(context)
        message.setTextColor(Color.WHITE)
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        message.text = this.message
        message.setLineSpacing(1f, 1.2f)
        message.setPadding(0, 8f.toDp(), 0, 0)
        container.addView(message)

        val button = CleverButton(context)
        button.setFill(CleverButton.Fill.Transparent)
        button.text = buttonText
        // The caller's listener runs only when the 150 ms fade ends, after dismiss has removed the
        // overlay.
        button.setOnClickListener { v ->
            this@KitPopupView.animate().alpha(0f).setDuration(150L).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    dismiss()
                    buttonListener?.onClick(v)
                }
            })
        }
        val lp = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 34f.toDp())
        lp.setMargins(0, 20f.toDp(), 0, 0)
        container.addView(button, lp)
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            val margin = 16f.toDp()
            // The side margins are half the vertical ones: 8 dp left and right, 16 dp top and
            // bottom.
            setMargins(margin / 2, margin, margin / 2, margin)
        })

        // Posted to the container so its height is read after the overlay has been added and laid
        // out.
        container.post(PopupShowRunnable(container, groupHeight, bottom, top))
    }

    /**
     * Places the content below the views if it fits there, otherwise above them, and fades it in.
     */
    private class PopupShowRunnable(private val container: LinearLayout, private val groupHeight: Int, private val bottom: Int, private val top: Int) : Runnable {

        override fun run() {
            val h = container.height
            val bottomOffset = groupHeight - bottom
            val offset: Int
            val fromY: Int
            // With groupHeight 2000, bottom 1500 and top 600, a 400 px card fits below (400 < 500)
            // and slides up 10 dp to y 1500. A 550 px card goes above, to y 50, sliding down 10
            // dp. A 700 px card fits neither way and stays at 0.
            if (h < bottomOffset) {
                offset = bottom
                fromY = offset + 10f.toDp()
            } else if (h < top) {
                offset = top - h
                fromY = offset - 10f.toDp()
            } else {
                offset = 0
                fromY = offset
            }

            container.translationY = fromY.toFloat()
            container.animate().alpha(1f).translationY(offset.toFloat()).start()
        }
    }

    private object NoOpClickListener : View.OnClickListener {

        override fun onClick(v: View?) {}
    }
}
