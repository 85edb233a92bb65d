/*
 * Shows a pager of battle prizes against an opponent; tapping a prize's button starts the game
 * through GameLoaderFragment. open packs the opponent, optional topic and random flag into
 * arguments, and onCreate reads them back. onViewCreated fills the header, installs a page
 * listener that blends the background between prize colours, then starts loadPrizes. Loaded prizes
 * are stored in a field the page listener reads, and they drive the adapter's pages. A failed load
 * closes the screen. onDestroy disposes the pending subscription and restores the navigation bar
 * colour.
 */
package ui.battle.prize

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.vk.quiz.Ids
import com.vk.quiz.R
import com.vk.quiz.api.GiftManager
import com.vk.quiz.api.QuizRepository
import com.vk.quiz.api.SceneService
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CleverButton
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.CleverTextView

import core.toDp

import kit.KitFragment

import models.UserModel
import models.battle.BattlePrizeModel
import models.battle.BattleTopicModel

import ui.battle.gameloader.GameLoaderFragment
import ui.strike.WaveDrawable

class PrizeSelectorFragment : KitFragment(), View.OnClickListener {

    /**
     * The current prize-loading subscription, disposed in onDestroy and before loadPrizes
     * subscribes again.
     */
    private var disposable: io.reactivex.observers.DisposableObserver<*>? = null
    /**
     * Assigned only in onNext. The page listener indexes it but is only called once an adapter
     * exists, and onNext sets the adapter after assigning this.
     */
    private lateinit var prizes: ArrayList<BattlePrizeModel>
    private var opponent: UserModel?=null
    private var topicModel: BattleTopicModel?=null
    private var isRandom: Boolean=false
    private var background: Drawable?=null
    private var gameInfoRepository = GiftManager.instance


    private val prizeRepository = QuizRepository.getInstance()

    override fun createContentView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.peize_selector_fragment, null, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments

        // Missing keys leave opponent and topic null and isRandom false.
        if (arguments != null) {

            if (arguments.containsKey("opponent")) {
                opponent =
                    arguments.getParcelable<Parcelable>("opponent") as UserModel?
            }

            if (arguments.containsKey("topic_model")) {
                topicModel = arguments.getParcelable<Parcelable>(
                        "topic_model"
                ) as BattleTopicModel?
            }

            isRandom = arguments.getBoolean("is_random")
        }
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CleverImage>(Ids.ViewIds.avatar)
                .loadWithoutDiskCache(opponent?.photoMedium)

        // Without a topic, the topic image is hidden instead of loaded.
        if (this.topicModel != null) {
            requireView().findViewById<CleverImage>(Ids.ViewIds.topic_image)
                    .loadWithoutDiskCache(topicModel?.getEmojiURL())
        } else {
            val topicImage =
                requireView().findViewById<CleverImage>(Ids.ViewIds.topic_image)
            topicImage.visibility = View.GONE
        }

        val avatarView =
            requireView().findViewById<CleverImage>(Ids.ViewIds.avatar)
        avatarView.applyCircleStyle()
        avatarView.setPlaceholder(R.drawable.ic_default_avatar_3)

        requireView().findViewById<ImageButton>(Ids.ViewIds.close)
                .setOnClickListener(this)

        // Captured so the page listener can skip colouring when the layout has no background.
        background = requireView().findViewById<LinearLayout>(Ids.ViewIds.main_layout)
                .background

        requireView().findViewById<ViewPager>(Ids.ViewIds.view_pager)
                .addOnPageChangeListener(
                        object : ViewPager.OnPageChangeListener {
                            private var lastColor = 0
                            private var position = 0
                            private var positionOffset = 0f

                            override fun onPageScrolled(
                                    pagePosition: Int,
                                    pageOffset: Float,
                                    offsetPixels: Int
                            ) {
                                position = pagePosition
                                positionOffset = pageOffset
                                if (background == null) {
                                    return
                                }
                                // blend the background between the current and the next prize colour
                                val color: Int
                                // An offset of 0 means a page is fully settled, so its own color2
                                // is used unblended.
                                if (positionOffset == 0f) {
                                    color = prizes[position].color2
                                    lastColor = color
                                } else {
                                    // A non-zero offset means the next page exists. At offset 0.25
                                    // the colour is 75% of the current prize's color2 and 25% of
                                    // the next one's.
                                    color = android.support.v4.graphics.ColorUtils.blendARGB(
                                            prizes[position].color2,
                                            prizes[position + 1].color2,
                                            positionOffset
                                    )
                                }

                                // The navigation bar follows the same colour, scaled by 0.65. This
                                // only happens from Lollipop, where navigationBarColor exists.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    (context as Activity).window.navigationBarColor = QuizUtils.scaleColor(
                                            color,
                                            0.65f
                                    )
                                }

                                requireView().findViewById<LinearLayout>(
                                    Ids.ViewIds.main_layout
                                )
                                        .setBackgroundColor(color)
                            }

                            override fun onPageSelected(value: Int) {

                            }

                            override fun onPageScrollStateChanged(value: Int) {

                            }
                        }
                )

        val model = gameInfoRepository.getGameInfo()
        if (model != null) {
            val cleversView =
                requireView().findViewById<CleverTextView>(Ids.ViewIds.clevers_amount)
            cleversView.text = QuizUtils.formatCount(model.coinsCount.toFloat())
        }

        // A fixed starting colour that stays until the first scroll callback replaces it with a
        // prize colour.
        requireView().findViewById<LinearLayout>(Ids.ViewIds.main_layout)
                .setBackgroundColor(0xFF1885F2.toInt())
        // Runs last so the pager, listener and progress bar are already in place when results
        // arrive.
        loadPrizes()
    }

    override fun onDestroy() {
        super.onDestroy()
        val current = disposable
        if (current != null) {
            if (!current.isDisposed) {
                current.dispose()
            }
        }

        // Puts back the app's normal navigation bar colour that the page listener changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val activity = activity
            if (activity != null) {
                activity.window.navigationBarColor = ContextCompat.getColor(
                        activity,
                        R.color.navigation_bar_color
                )
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.close) {
            finishScreen()
        }
    }

    /**
     * Stops the soft keyboard from resizing or panning this screen while it is started; onStop
     * switches back to pan.
     */
    override fun onStart() {

        super.onStart()

        activity!!.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
    }

    /**
     * Resets the navigation bar colour whether the fragment is being hidden or shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity!!.window.navigationBarColor =
                ContextCompat.getColor(context!!, R.color.navigation_bar_color)
        }
    }

    override fun onStop() {

        super.onStop()

        activity!!.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
    }

    /**
     * Overwrites the prize's id with the topic id, or 1 when there is no topic, before handing it
     * to the loader.
     */
    private fun startGame(model: BattlePrizeModel) {

        model.id = topicModel?.id ?: 1
        GameLoaderFragment.show(model, -1, opponent, isRandom, null)
    }

    override val screenName: String get() {
        return "BATTLES_HISTORY_FRAGMENT"
    }

    /**
     * Starts the view invisible and 60dp lower. After 300ms it fades in and rises into place over
     * 400ms, slowing at the end.
     */
    private fun animateIn(view: View?) {

        if (view != null) {
            view.alpha = 0f
            view.translationY = QuizUtils.dpToPx(60.0f).toFloat()
            view
                    .animate()
                    .setStartDelay(300)
                    .setDuration(400)
                    .alpha(1.0f)
                    .translationY(0f)
                    .setInterpolator(
                            DecelerateInterpolator()
                    )
                    .start()
        }

    }

    private fun loadPrizes() {

        // Drops any earlier request so only one subscription ever writes prizes and the adapter.
        if (disposable != null && !disposable?.isDisposed!!) {
            disposable?.dispose()
        }

        if (requireView().findViewById<ProgressBar?>(Ids.ViewIds.progress_bar) != null) {
            requireView().findViewById<ProgressBar>(Ids.ViewIds.progress_bar).visibility =
                View.VISIBLE
        }

        // An absent opponent requests prizes with id 0.
        disposable = prizeRepository.loadBattlePrizes(opponent?.id ?: 0).subscribeWith(
                object :
                    io.reactivex.observers.DisposableObserver<ArrayList<BattlePrizeModel>>() {

                    override fun onNext(stateModel: ArrayList<BattlePrizeModel>) {

                        prizes = stateModel

                        // the fragment's view may already be gone when the result arrives
                        val viewPager = view?.findViewById<ViewPager?>(Ids.ViewIds.view_pager)

                        if (viewPager != null) {
                            // A null context at this point throws.
                            viewPager.adapter = PrizePagerAdapter(context!!, stateModel)
                        }

                        val progressBar = view?.findViewById<ProgressBar?>(Ids.ViewIds.progress_bar)
                        if (progressBar != null) {
                            progressBar.visibility =
                                View.GONE
                        }

                        animateIn(view?.findViewById<ViewPager?>(Ids.ViewIds.view_pager))
                    }

                    // Any load error closes the screen instead of showing an empty pager.
                    override fun onError(e: Throwable) {
                        finishScreen()
                    }

                    override fun onComplete() {

                    }
                }
        )

    }

    companion object {

        /**
         * These argument keys are the ones onCreate reads. A null opponent or topic is stored as
         * null and read back as null.
         */
        fun open(opponent: UserModel?, topic: BattleTopicModel?, isRandom: Boolean) {

            val arguments = Bundle()

            arguments.putParcelable("opponent", opponent)
            arguments.putBoolean("is_random", isRandom)
            arguments.putParcelable("topic_model", topic)

            val fragment = PrizeSelectorFragment()
            fragment.setArguments(arguments)

            SceneService.getInstance().addFragmentWithAnimation(fragment, 2)
        }
    }

    /**
     * Inner class so each page's button can call the fragment's startGame.
     */
    inner class PrizePagerAdapter(
        private val context: Context,
        private val prizes: ArrayList<BattlePrizeModel>?
    ) : PagerAdapter() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return prizes?.size ?: 0
        }

        override fun instantiateItem(
                container: ViewGroup,
                position: Int
        ): Any {

            // A null list makes getCount return 0, so this is only reached with a list.
            val prize = prizes!![position]

            val itemView = inflater.inflate(R.layout.prize_selector_item, null)

            val header = itemView.findViewById<View>(R.id.header)
            // The card header is tinted with color1; the screen background uses color2.
            header.background.setColorFilter(
                    prizes[position].color1,
                    PorterDuff.Mode.MULTIPLY
            )

            val ajour = itemView.findViewById<View>(R.id.ajour)
            val ajourDrawable = WaveDrawable(ajour)
            ajourDrawable.setWaveHeight(16f.toDp())
            ajour.setBackgroundDrawable(ajourDrawable)

            val button = itemView.findViewById<CleverButton>(R.id.button)

            // When prize is 0 the layout's own title and subtitle stay and the prize text stays
            // hidden; likewise the bet row appears only for a positive bet.
            if (prize.prize > 0) {
                itemView.findViewById<TextView>(com.vk.sdk.R.id.title).text =
                    context.getString(R.string.game_for_clevers)
                itemView.findViewById<TextView>(R.id.subtitle).text =
                    context.getString(R.string.prize_for_victory)
                val prizeTextView = itemView.findViewById<TextView>(R.id.prize)
                prizeTextView.visibility = View.VISIBLE
                prizeTextView.text = "+" + QuizUtils.formatNumber(prize.prize)
            }

            if (prize.bet > 0) {
                itemView.findViewById<View>(R.id.bet_layout).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.bet).text =
                    QuizUtils.formatNumber(prize.bet)
            }

            button.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            this@PrizeSelectorFragment.startGame(prize)
                        }
                    }
            )

            // Each page is added at full width and 256dp tall.
            container.addView(
                itemView,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, QuizUtils.dpToPx(256.0f))
            )

            return itemView
        }

        override fun destroyItem(
            container: ViewGroup,
            position: Int,
            obj: Any
        ) {
            container.removeView(obj as View)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return null
        }

        override fun isViewFromObject(
            view: View,
            o: Any
        ): Boolean {
            // Pages are identified by the item view returned from instantiateItem itself.
            return view == o
        }
    }
}
