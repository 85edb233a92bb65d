/*
 * Shows the daily streak reward screen. It loads streak data asynchronously, then builds a
 * horizontal list of days, a wave divider, a scrolling header with a gift row, and a bottom
 * continue bar. createContentView creates the root frame and reads the optional reward passed
 * through show. onViewInitialized starts GetDailyRewardsRequest and shows a spinner; on success it
 * stores strikeData and calls setDataLoaded, after which onReadyToLoad runs buildLayout.
 * buildLayout creates content before addDayHeader fills it and addRewardSection wraps, extends and
 * animates it, so these three must run in that order; a request failure or a tap on the bottom bar
 * calls finishScreen.
 */
package ui.strike

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import com.bosphere.fadingedgelayout.FadingEdgeLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.api.SceneService
import com.vk.quiz.widgets.CleverButton
import com.vk.quiz.widgets.CleverTextView
import app.net.GetDailyRewardsRequest
import core.centeredLayoutParams
import core.toDp
import kit.KitFragment
import kotlin.math.max
import models.DailyRewardModel
import models.StrikeData
import ui.strike.adapter.StrikeAdapter
import ui.strike.view.StrikeGift

class StrikeFragment : KitFragment() {

    /**
     * Root frame returned by createContentView; it first holds the spinner, then the built screen
     * with the button bar overlaid at its bottom.
     */
    private lateinit var layout: FrameLayout
    /**
     * Recreated on every buildLayout before the header and reward helpers use it, so neither
     * helper may run before buildLayout.
     */
    private lateinit var content: LinearLayout

    /**
     * Kept so a rebuild can detach the previous bar from layout before addRewardSection adds a new
     * one.
     */
    private var buttonContainer: FrameLayout? = null

    /**
     * Comes from the "today_reward" argument when present; otherwise buildLayout derives it from
     * the loaded data, and it is reused on later rebuilds.
     */
    private var todayReward: StrikeData.Reward? = null

    /**
     * Set only by the request's success callback; onReadyToLoad dereferences it with !!, so it
     * must be set before setDataLoaded runs.
     */
    private var strikeData: StrikeData? = null

    private val presenter = GetDailyRewardsRequest()

    private fun buildLayout(data: StrikeData) {
        // Clearing happens before the context check, so the spinner is removed even when the
        // method returns early without building anything.
        layout.removeAllViews()
        val context = context ?: return
        val contentLayout = LinearLayout(context).apply {
            setPadding(0, QuizUtils.getStatusBarHeight(context).toInt(), 0, 0)
            orientation = LinearLayout.VERTICAL
        }

        val topLayout = FadingEdgeLayout(context)
        // Fades the horizontal edges by 32, matching the recycler's side padding, so cards fade as
        // they scroll under the padding.
        topLayout.setFadeEdges(false, true, false, true)
        topLayout.setFadeSizes(0, 32f.toDp(), 0, 32f.toDp())

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        with(topLayout) {
            val recycler = RecyclerView(context).apply {
                this.layoutManager = layoutManager
                clipToPadding = false
                adapter = StrikeAdapter(data)
                setPadding(32f.toDp(), 20f.toDp(), 32f.toDp(), 0)
            }
            addView(recycler, LinearLayout.LayoutParams(MATCH_PARENT, 186f.toDp()))
        }
        contentLayout.addView(topLayout, LinearLayout.LayoutParams(MATCH_PARENT, 186f.toDp()))

        View(context).let {
            it.background = WaveDrawable(it)
            contentLayout.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WaveDrawable.DEFAULT_WAVE_HEIGHT))
        }

        // The fallback wraps the day into a 7-entry cycle and clamps day 0 to the first entry: day
        // 9 gives (9-1)%7 = 1, and day 0 gives index 0.
        if (todayReward == null) {
            todayReward = data.rewards[max(0, data.dayNumber - 1) % 7].reward
        }
        // A fresh content is required here because addDayHeader and addRewardSection both write
        // into it.
        content = LinearLayout(context)

        addDayHeader(data.dayNumber, data, todayReward!!)
        addRewardSection(contentLayout, todayReward!!)

        // Scrolls the day list so the current day's card sits at the start, e.g. day 9 scrolls to
        // position 1.
        val index = (data.dayNumber - 1) % 7

        layoutManager.scrollToPositionWithOffset(index, 0)

        layout.addView(contentLayout)
    }

    private fun addDayHeader(dayNumber: Int, data: StrikeData, reward: StrikeData.Reward) {
        // Clearing content and dropping the old button bar keep a second call from stacking
        // duplicate views.
        content.removeAllViews()

        if (buttonContainer != null) {
            layout.removeView(buttonContainer)
            buttonContainer = null
        }

        val context = context
        ImageView(context).let {
            // Every child added to content starts fully transparent; addRewardSection's animation
            // fades them in.
            it.alpha = 0f
            it.setImageResource(R.drawable.ic_clever_strike_gift)
            content.addView(it, centeredLayoutParams(56f.toDp(), 56f.toDp()))
        }
        val dayTextSize = 20f
        CleverTextView(context).let {
            it.typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
            it.gravity = Gravity.CENTER
            it.setTextColor(Color.BLACK)
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, dayTextSize)
            it.alpha = 0f
            it.setPadding(0, 14f.toDp(), 0, 0)
            // Day 0 is shown as day 1; any other value is shown as is.
            if (dayNumber == 0) {
                it.text = getString(R.string.day_index, 1)
            } else {
                if (data.trackedToday) {
                    it.text = getString(R.string.day_index, dayNumber)
                } else {
                    it.text = getString(R.string.day_index, dayNumber)
                }
            }
            content.addView(it, centeredLayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        CleverTextView(context).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            it.alpha = 0f
            it.gravity = Gravity.CENTER
            it.setTextColor(Color.GRAY)
            it.setPadding(0, 8f.toDp(), 0, 0)

            // The motivational reward text appears only when the day is non-zero and already
            // tracked today; otherwise the generic text is used.
            if (dayNumber == 0 || !data.trackedToday) {
                it.setText(R.string.null_day_text)
            } else {
                val counWord = getString(R.string.clever_motivation)
                it.text = reward.getFullText(counWord)
            }

            content.addView(it, centeredLayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        CleverTextView(context).let {
            it.alpha = 0f
            it.setPadding(0, 36f.toDp(), 0, 0)
            it.setTextColor(Color.BLACK)
            it.text = getString(R.string.your_gift)
            it.gravity = Gravity.CENTER
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, dayTextSize)
            it.typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
            content.addView(it, centeredLayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    private fun addRewardSection(root: LinearLayout, reward: StrikeData.Reward) {
        val context = context
        content.setBackgroundColor(Color.WHITE)
        content.orientation = LinearLayout.VERTICAL
        val hp = 24f.toDp()
        content.setPadding(hp, 0, hp, 0)

        val scrollView = ScrollView(context)
        scrollView.isFillViewport = true
        scrollView.overScrollMode = View.OVER_SCROLL_NEVER
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val fadeEdge = FadingEdgeLayout(context)
        fadeEdge.setBackgroundColor(Color.WHITE)
        fadeEdge.setFadeSizes(0, 0, 8f.toDp(), 0)
        fadeEdge.setFadeEdges(false, false, true, false)
        fadeEdge.addView(scrollView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Weight 1 lets the scroll area take the remaining height, and the 72 bottom margin
        // matches the height of the button bar overlaid at the bottom of layout.
        val contentParam = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, 1f)
        contentParam.setMargins(0, 0, 0, 72f.toDp())
        root.addView(fadeEdge, contentParam)
        val giftLay = LinearLayout(context)
        giftLay.alpha = 0f
        giftLay.orientation = LinearLayout.HORIZONTAL
        giftLay.setPadding(0, 16f.toDp(), 0, 0)

        // Each positive coin count, positive life count or non-empty icon URL adds one 90-wide
        // gift tile, so the row holds zero to three tiles.
        if (reward.coins > 0) {
            val giftView = StrikeGift(context!!).setValue(100, reward.coins) as View
            val width = QuizUtils.dpToPx(90f)
            giftLay.addView(giftView, LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT))
        }

        if (reward.lifes > 0) {
            val giftView = StrikeGift(context!!).setValue(102, reward.lifes) as View
            val iconWidth = QuizUtils.dpToPx(90f)
            giftLay.addView(giftView, LinearLayout.LayoutParams(iconWidth, LayoutParams.WRAP_CONTENT))
        }

        // A non-empty iconURL requires a non-null iconText, since both are dereferenced with !!.
        if (!TextUtils.isEmpty(reward.iconURL)) {
            val giftView = StrikeGift(context!!).setIconAndTitle(reward.iconURL!!, reward.iconText!!) as View
            val iconWidth = QuizUtils.dpToPx(90f)
            giftLay.addView(giftView, LinearLayout.LayoutParams(iconWidth, LayoutParams.WRAP_CONTENT))
        }

        content.addView(giftLay, centeredLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        // The bar is added to the root frame rather than to content, so it stays fixed at the
        // bottom while content scrolls.
        buttonContainer = FrameLayout(context)
        buttonContainer?.setBackgroundColor(Color.WHITE)
        buttonContainer?.setOnClickListener { finishScreen() }

        with(CleverButton(context)) {
            setFill(CleverButton.Fill.YellowBig)
            text = getString(R.string.continue_text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            isAllCaps = false
            setTextColor(ContextCompat.getColor(context!!, R.color.text_primary))
            setPadding(22f.toDp(), 12f.toDp(), 22f.toDp(), 12f.toDp())
            buttonContainer?.addView(this, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

        this.layout.addView(buttonContainer, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 72f.toDp(), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))

        // Staggers content's children by 120 ms, each fading in while rising from 16 down to 0;
        // with five children the last one starts at 480 ms and ends at 900 ms, as the set's 420 ms
        // duration applies to every animator.
        val animList = ArrayList<Animator>()
        var delay = 0
        val childCount = content.childCount
        for (i in 0 until childCount) {
            val item = content.getChildAt(i)
            val alpha = ObjectAnimator.ofFloat(item, "alpha", 0f, 1f).apply { startDelay = delay.toLong() }
            animList.add(alpha)
            val transition = ObjectAnimator.ofFloat(item, "translationY", 16f.toDp().toFloat(), 0f).apply { startDelay = delay.toLong() }
            animList.add(transition)
            delay += 120
        }
        val aSet = AnimatorSet()
        aSet.playTogether(animList)
        aSet.duration = 420
        aSet.start()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = arguments
        // The key matches the one written in show; without it, todayReward stays null until
        // buildLayout computes it.
        val reward = args?.getParcelable<DailyRewardModel>("today_reward")
        reward?.let { todayReward = StrikeData.Reward(it) }

        layout = FrameLayout(context)
        layout.setBackgroundColor(Color.parseColor("#9014FE"))
        return layout
    }

    private fun showLoader() {
        layout.removeAllViews()
        layout.addView(ProgressBar(context), FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    override fun onViewInitialized() {

        // The success callback stores the data before calling setDataLoaded, which onReadyToLoad
        // relies on; the error callback closes the screen.
        presenter.executeAsync({
            strikeData = it
            setDataLoaded()
        }) { finishScreen() }
        showLoader()
    }

    override fun onReadyToLoad() {
        buildLayout(strikeData!!)
    }

    override fun onViewCleanup() {
        // Cancels the pending request so its callbacks do not run after the view is gone.
        presenter.cancel()
    }

    override val screenName: String
        get() = "StrikeFragment"

    override val isModal: Boolean get() {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * A null model leaves the arguments empty, and the reward is then chosen from the loaded
         * streak data.
         */
        fun show(model: DailyRewardModel?) {
            val fragment = StrikeFragment().also {
                it.arguments = Bundle().also { args ->
                    model?.let { args.putParcelable("today_reward", it) }
                }
            }
            SceneService.getInstance().addFragmentWithAnimation(fragment, 1)
        }
        /**
         * Type 100 maps to the clover word; any other type maps to the life word.
         */
        fun getRewardLabel(type: Int, value: Int) = if (type == 100) {
            getCloverWord(value)
        } else {
            getLifeWord(value)
        }
        /**
         * Passes three word forms to QuizUtils.pluralForm, which picks one by the count.
         */
        fun getCloverWord(total: Int) = QuizUtils.pluralForm(total, arrayOf("Клеверс", "Клеверса", "Клеверсов"))

        fun getLifeWord(total: Int) = QuizUtils.pluralForm(total, arrayOf("Жизнь", "Жизни", "Жизней"))
    }
}
