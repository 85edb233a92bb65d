/*
 * Shows a captured photo at full screen height with close and check buttons, then animates a
 * checking state while a BitmapCallback presenter processes the bitmap. newInstance puts the image
 * bytes and an event id into the arguments and adds the fragment through SceneService.
 * createContentView decodes, rotates and sizes the photo, and picks the presenter from the event
 * id. Pressing check hands the bitmap to the presenter, shrinks the card and, 300 ms later, adds a
 * sweeping scan line and status texts. The presenter answers through onItemSelected, which closes
 * this screen and the camera screen, or onItemAction, which stops the scan and shows a status or
 * retry message.
 */
package ui.camera

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.view.OnApplyWindowInsetsListener
import android.support.v4.view.ViewCompat
import android.support.v4.view.WindowInsetsCompat
import android.support.v7.widget.CardView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.api.SceneService
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CleverButton
import com.vk.quiz.widgets.CleverTextView

import core.toDp

import kit.KitFragment

import ui.camera.logic.PartnerHandler
import ui.camera.logic.BitmapCallback

class PhotoCheckFragment : KitFragment(), BitmapCallback.Listener {
    private var cardView: CardView? = null
    private var photoView: View? = null
    private var checkButton: CleverButton? = null
    /**
     * The upright copy of the photo, built in createContentView; checkPhoto dereferences it with
     * !!, so the fragment must be created with arguments.
     */
    private var bitmap: Bitmap? = null
    /**
     * Set only for event id 2; for any other id it stays null and checkPhoto only runs the
     * animations.
     */
    private var presenter: BitmapCallback? = null
    private var statusText: CleverTextView? = null
    private var errorText: CleverTextView? = null
    private var repeatButton: View? = null
    /**
     * Runs with an infinite repeat count, so it must be cancelled in onItemAction or
     * onDestroyView.
     */
    private var pulseAnimator: ValueAnimator? = null
    private var scanLine: View? = null
    /**
     * Stays 0 when the fragment has no arguments, and then no presenter is created.
     */
    private var eventId: Int = 0

    companion object {

        /**
         * Returns nothing: the fragment is added to the scene here. The keys "bitmap" and
         * "event_id" must match those read in createContentView.
         */
        fun newInstance(bytes: ByteArray, id: Int) {
            val fragment = PhotoCheckFragment()
            val args = Bundle()
            args.putByteArray("bitmap", bytes)
            args.putInt("event_id", id)
            fragment.arguments = args

            SceneService.getInstance().addFragmentWithAnimation(fragment, 2)
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = FrameLayout(context)
        cardView = CardView(context!!)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The card starts flat; checkPhoto later animates its elevation up to 5dp.
            cardView?.elevation = 0f
        }

        photoView = View(context)
        cardView?.addView(photoView)

        rootView.addView(cardView)

        // The screen size gives the height the photo is scaled to.
        val windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        val args = arguments
        if (args != null) {
            eventId = args.getInt("event_id")

            // Must run after eventId is read, since the presenter choice depends on it.
            createPresenter()

            // the captured photo arrives sideways, so it is turned upright first
            val array = args.getByteArray("bitmap")
            val bitmapTmp = BitmapFactory.decodeByteArray(array, 0, array.size)
            val matrix = Matrix()
            matrix.setRotate(90f)
            // A 90 degree turn swaps the sides, e.g. a 4000x3000 decode becomes 3000x4000; the
            // unrotated decode is then recycled because only the rotated copy is kept.
            bitmap = Bitmap.createBitmap(bitmapTmp, 0, 0, bitmapTmp.width, bitmapTmp.height, matrix, true)
            bitmapTmp.recycle()

            // Passes the screen height as size.y; the returned pair gives the photo view's width
            // first, then its height.
            val scaled = QuizUtils.scaleSize(bitmap!!.width, bitmap!!.height, 0, size.y, false)
            // photoView was added to a CardView, which is a FrameLayout, so its layout params have
            // this type.
            val photoLp = photoView?.layoutParams!! as FrameLayout.LayoutParams
            photoLp.width = scaled.first
            photoLp.height = scaled.second
            photoLp.gravity = Gravity.CENTER_HORIZONTAL
            // A BitmapDrawable background stretches the bitmap to the view size set just above.
            photoView?.background = BitmapDrawable(context?.resources, bitmap!!)
        }

        val close = View(context)
        close.setBackgroundResource(R.drawable.ic_close_white36dp)
        // Closing never touches the presenter.
        close.setOnClickListener { finishScreen() }

        // A 36dp square in the top-left; the insets listener later replaces the 12dp top margin
        // with status bar height plus 12dp.
        val closeLp = FrameLayout.LayoutParams(36f.toDp(), 36f.toDp())
        closeLp.setMargins(12f.toDp(), 12f.toDp(), 0, 0)
        rootView.addView(close, closeLp)

        // Lets the view receive window insets, which the listener below turns into its top margin.
        close.fitsSystemWindows = true
        ViewCompat.setOnApplyWindowInsetsListener(close, WindowInsetsListener)

        checkButton = CleverButton(context)
        checkButton?.let {
            it.setFill(CleverButton.Fill.YellowBig)
            it.text = getString(R.string.check_photo)
            it.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(it.context!!, R.drawable.ic_arrow_right_black_24dp), null)
            it.setTextColor(Color.BLACK)
            it.typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            it.isAllCaps = false
            it.setOnClickListener { checkPhoto() }
        }

        val jetLpBig = FrameLayout.LayoutParams(WRAP_CONTENT, 44f.toDp())
        // Pins the button to the bottom-right corner in left-to-right layouts.
        jetLpBig.gravity = Gravity.END or Gravity.BOTTOM
        jetLpBig.setMargins(0, 0, 12f.toDp(), 12f.toDp())
        rootView.addView(checkButton, jetLpBig)
        rootView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimary))

        repeatButton = View(context)
        repeatButton?.let {
            it.setBackgroundResource(R.drawable.ic_repeat_white)
            // Hidden until onItemAction reports a result; tapping it just closes this screen, like
            // the close button.
            it.visibility = View.GONE
            it.setOnClickListener { finishScreen() }
        }

        val repeatLp = FrameLayout.LayoutParams(36f.toDp(), 36f.toDp())
        repeatLp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        repeatLp.setMargins(0, 0, 0, 28f.toDp())
        rootView.addView(repeatButton, repeatLp)

        return rootView
    }

    private fun createPresenter() {
        if (eventId == 2) {
            presenter = PartnerHandler(this)
        }

    }

    private fun checkPhoto() {
        // The bitmap goes to the presenter before any animation starts, so the check runs while
        // the card shrinks.
        presenter?.onBitmapLoaded(bitmap!!)
        checkButton?.animate()?.alpha(0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                checkButton?.visibility = View.GONE
            }
        })?.start()
        val cardWidth = cardView?.width
        val cardHeight = cardView?.height

        if (cardHeight != null && cardWidth != null) {
            // Scales around the card's centre to half size, then lifts it by an eighth of its
            // height; for a 1600px card the scaled top moves from 400px to 200px.
            cardView?.animate()?.scaleX(.5f)?.scaleY(.5f)?.translationY(-cardHeight / 8f)?.setDuration(300)?.start()

            val startRadius = 24f.toDp()
            val startElevation = 5f.toDp()

            // Grows the corner radius from 0 to 24dp and the elevation from 0 to 5dp over the same
            // 300 ms as the shrink.
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                cardView?.radius = startRadius * value
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    cardView?.elevation = startElevation * value
            }
            animator.duration = 300
            animator.start()

            // Top of the shrunken card: (h - h/2)/2 for the centred scale minus h/8 for the lift,
            // which equals (h - h/2)/4, e.g. 200px for h = 1600.
            val targetTop = (cardHeight - cardHeight / 2f) / 4

            // once the card has shrunk, show a scanning line and the status texts below it
            Handler().postDelayed({
                // The delayed block can fire after the fragment has left, so it stops when there
                // is no context or it is no longer added.
                if (context == null || !isAdded)
                    return@postDelayed

                scanLine = View(context)
                scanLine?.alpha = 0f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Twice the card's final elevation, so the line draws above the card.
                    scanLine?.elevation = startElevation * 2f
                }
                scanLine?.setBackgroundResource(R.drawable.bg_yellow_rounded_20)

                // 5% wider than the half-size card, e.g. a 1000px card gives a 525px line.
                val newWidth = (cardWidth * 1.05f * 0.5f).toInt()
                (view as ViewGroup).addView(scanLine, FrameLayout.LayoutParams(newWidth, 4f.toDp())
                        .apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            topMargin = targetTop.toInt()
                        })

                // Sweeps from the scaled card's top to its bottom, half the original height, and
                // back, 2s each way. It runs until onItemAction or onDestroyView cancels it.
                pulseAnimator = ValueAnimator.ofFloat(0f, cardHeight / 2f).apply {
                    addUpdateListener {
                        scanLine?.translationY = it.animatedValue as Float
                    }
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    duration = 2000

                    start()
                }

                scanLine?.animate()?.alpha(1f)?.start()

                // Shows the checking text until onItemAction replaces it.
                statusText = CleverTextView(context).apply {
                    setText(R.string.checking_photo)
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                    typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
                }

                // Stays hidden unless onItemAction gets a non-String result.
                errorText = CleverTextView(context).apply {
                    setText(R.string.checking_photo_error)
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                    typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
                    visibility = View.GONE
                }

                val container = LinearLayout(context).apply {
                    alpha = 0f
                    gravity = Gravity.CENTER
                    addView(statusText)
                    addView(errorText)
                    orientation = LinearLayout.VERTICAL
                }

                (view as ViewGroup).addView(container, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                        .apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            // Places the texts 32dp below the shrunken card's bottom, e.g. 200 +
                            // 800px plus 32dp for h = 1600.
                            topMargin = (targetTop + cardHeight / 2f + 32f.toDp()).toInt()
                        })

                container.animate().alpha(1f).start()
            }, 300)
        }
    }

    // CALLBACKS
    override fun onItemSelected(result: Any?) {
        // On success the camera screen is removed as well, so both screens close.
        SceneService.getInstance().killFragments("CameraFragment")
        finishScreen()
    }

    /**
     * A String result is shown as the status; any other value, null included, shows the retry text
     * and the error line. Either way the scan stops and the repeat button appears.
     */
    override fun onItemAction(action: Any?) {
        if (action is String) {
            statusText?.text = action as String?
            errorText?.visibility = View.GONE
        } else {
            statusText?.setText(R.string.retry_photo)
            errorText?.visibility = View.VISIBLE
        }

        scanLine?.visibility = View.GONE
        pulseAnimator?.cancel()
        repeatButton?.visibility = View.VISIBLE
    }

    override fun onViewCleanup() {
        // Forwards to the presenter's onLoadStarted; nothing happens when there is no presenter.
        presenter?.onLoadStarted()
    }

    override val screenName: String get() {
        return "CameraHandlerFragment"
    }

    override fun onDestroyView() {
        // The infinite animator would keep updating scanLine after the view is gone, so it is
        // cancelled and dropped before the view is torn down.
        pulseAnimator?.cancel()
        pulseAnimator = null
        super.onDestroyView()
    }

    // Keeps the close button below the status bar.
    object WindowInsetsListener : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            // Adds the same 12dp margin set at creation to the status bar height.
            mlp.topMargin = insets.systemWindowInsetTop + 12f.toDp()
            return insets.consumeSystemWindowInsets()
        }
    }
}
