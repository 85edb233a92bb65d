/*
 * Shows the user's battle results in one of two modes, chosen by the only_new flag that the
 * companion stores in the fragment's arguments: only unseen games on a full-screen colored layout,
 * or the whole history under a titled toolbar. onCreate reads the flag, and onViewCreated adjusts
 * the layout for it and then calls loadHistory. loadHistory subscribes to the repository and gives
 * each emitted list to a new GamesAdapter, and in unseen mode it also reports those games back
 * through markGamesSeen. The single subscription field is shared by loadHistory, onDestroy and
 * onDetach. GamesAdapter picks one of four row layouts from each holder's type.
 */
package ui.battle.history

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.net.MarkSeenRequest
import com.vk.quiz.Ids
import com.vk.quiz.R
import com.vk.quiz.api.QuizRepository
import com.vk.quiz.api.SceneService
import com.vk.quiz.helpers.PluralStrings
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.CleverButton
import com.vk.quiz.widgets.CleverImage
import kit.KitFragment
import models.UserModel
import models.battle.BattleHistoryHolder
import ui.battle.prize.PrizeSelectorFragment
import ui.strike.WaveDrawable

class BattleHistoryFragment : KitFragment() {

    /**
     * Repository singleton that supplies the battle history stream.
     */
    private val store = QuizRepository.getInstance()
    /**
     * Holds the one active history request; loadHistory replaces it, and onDestroy and onDetach
     * dispose it so results stop being delivered after teardown.
     */
    private var subscription: io.reactivex.observers.DisposableObserver<*>? = null
    /**
     * Stays true when the fragment has no arguments; true requests only unseen games and switches
     * the screen to its full-screen layout.
     */
    private var onlyNew: Boolean = true

    override val screenName: String
        get() = "GAME_HISTORY_FRAGMENT"

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Bundle.getBoolean returns false for a missing key, so arguments without only_new
            // show the full history.
            onlyNew = args.getBoolean("only_new")
        }
    }

    /**
     * The view is inflated with no parent, so the root's layout attributes are not resolved
     * against a container here; the lint warning about that is suppressed.
     */
    @SuppressLint("InflateParams")
    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.battle_history_fragment, null)
    }

    /**
     * No title in unseen mode, which fits the toolbar being hidden in onViewCreated.
     */
    override val title: String?
        get() = if (onlyNew) null else getString(R.string.battle_last_games)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CleverButton>(Ids.continue_button).setOnClickListener { finishScreen() }
        val list = requireView().findViewById<RecyclerView>(Ids.recycler_view)
        list.layoutManager = LinearLayoutManager(list.context)
        // In unseen mode the bottom layout is shown, the toolbar is hidden, the root is painted in
        // the primary color and the list's top margin is removed.
        if (onlyNew) {
            requireView().findViewById<FrameLayout>(Ids.bottom_layout).visibility = View.VISIBLE
            val bar = tBar
            if (bar != null) {
                bar.visibility = View.GONE
            }
            requireView().findViewById<RelativeLayout>(Ids.main_layout).setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
            // The cast requires the list's parent to be a RelativeLayout; the margin is changed on
            // the existing params object before the view is first laid out.
            val lp = requireView().findViewById<RecyclerView>(Ids.recycler_view).layoutParams as RelativeLayout.LayoutParams
            lp.topMargin = 0
        }
        // Loading starts only after the layout has been adjusted, because the callbacks look views
        // up through the fragment's view.
        loadHistory()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isDisposed check makes this safe to repeat, since onDetach runs the same disposal
        // after onDestroy.
        if (subscription != null && !subscription!!.isDisposed) subscription!!.dispose()
    }

    override fun onDetach() {
        super.onDetach()
        if (subscription != null && !subscription!!.isDisposed) subscription!!.dispose()
    }

    private fun loadHistory() {
        // Any earlier request is dropped first, so two results cannot both set an adapter.
        if (subscription != null && !subscription!!.isDisposed) subscription!!.dispose()
        // The spinner stays visible until onNext or onError hides it.
        requireView().findViewById<ProgressBar>(Ids.progress_bar).visibility = View.VISIBLE
        subscription = store.loadBattleHistory(onlyNew)
                .subscribeWith(object : io.reactivex.observers.DisposableObserver<List<BattleHistoryHolder>>() {
                    // On failure only the spinner is hidden; the list keeps whatever adapter it
                    // had and no message is shown.
                    override fun onError(e: Throwable) {
                        val bar = this@BattleHistoryFragment.view?.findViewById<ProgressBar>(Ids.progress_bar)
                        bar?.visibility = View.GONE
                    }

                    // Nothing to do on completion because onNext has already bound the data.
                    override fun onComplete() {
                    }

                    override fun onNext(stateModel: List<BattleHistoryHolder>) {
                        // The screen may already be gone when the result arrives
                        val view = this@BattleHistoryFragment.view?.findViewById<RecyclerView>(Ids.recycler_view)
                        // Each emission replaces the adapter with a new one built on that list.
                        view?.adapter = GamesAdapter(stateModel)
                        val bar = this@BattleHistoryFragment.view?.findViewById<ProgressBar>(Ids.progress_bar)
                        bar?.visibility = View.GONE
                        // Games are reported as seen only in unseen mode, after they have been put
                        // on screen.
                        if (onlyNew) markGamesSeen(stateModel)
                    }

                })
    }

    /**
     * Joins the ids of rows whose status model is not yet seen into a comma-separated string and
     * sends it with no-op callbacks, so the response is ignored and local seen flags stay as they
     * are. For example, unseen ids 5 and 9 around a seen id 7 give "5,9"; header rows have no
     * status model and are skipped.
     */
    private fun markGamesSeen(list: List<BattleHistoryHolder>) {
        var `in` = ""
        for (i in list.indices) {
            val model = list[i].statusModel
            if (model != null && !model.seen) {
                // A comma is added only before the second and later ids, so the string never
                // starts with one.
                if (`in`.isNotEmpty()) {
                    `in` += ","
                }
                `in` += model.id
            }
        }
        MarkSeenRequest(`in`).executeAsync({}, {})
    }

    /**
     * Works on the fixed list it was built with; each row's view type is the type field of its
     * BattleHistoryHolder.
     */
    inner class GamesAdapter(private val games: List<BattleHistoryHolder>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                BattleHistoryHolder.TYPE_HEADER -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.battle_history_header, parent, false)
                    TextViewHolder(view)
                }

                BattleHistoryHolder.TYPE_ITEM -> {
                    var view = LayoutInflater.from(parent.context).inflate(R.layout.battle_history_item, parent, false)
                    GameViewHolder(view)
                }

                BattleHistoryHolder.TYPE_HEADER_STARS -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.battle_history_header_stars, parent, false)
                    StarsViewHolder(view)
                }

                BattleHistoryHolder.TYPE_HEADER_STATS -> {
                    // The leaderboard header is built in code with the fragment's context rather
                    // than inflated.
                    val view = BattleLeaderboardHeader(context)
                    LeaderboardViewHolder(view)
                }

                else -> throw Exception("God bless received")
            }
        }

        /**
         * Binding branches on the holder's class, which onCreateViewHolder chose from the row
         * type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val model = games[position]
            if (holder is GameViewHolder) {
                // Game rows without a status model are left unbound.
                val statusModel = model.statusModel ?: return
                val opponent = model.opponentObject
                // Without an opponent object the avatar and name are left as they are.
                if (opponent != null) {
                    holder.avatar.loadWithoutDiskCache(opponent.photoMedium)
                    holder.nameView.text = UserModel.CREATOR.combineNameShort(opponent)
                }
                val view = holder.prizeView
                // The checks run in order: opponent won means a loss, winnerId -1 on a finished
                // game means a draw, 0 means no winner, and anything else counts as a win. With a
                // bet of 10, a loss shows "-10" on red with a coin icon.
                if (statusModel.winnerId == statusModel.opponentId) {
                    // A zero bet shows a defeat label instead of an amount and clears the coin
                    // icon.
                    if (statusModel.bet != 0) {
                        view.text = "-" + statusModel.bet
                        view.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view.context!!, R.drawable.coin_16), null)
                    } else {
                        view.text = view.context.getString(R.string.battle_defeat)
                        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    }
                    view.setBackgroundResource(R.drawable.bg_red_rounded_20)
                } else if (statusModel.winnerId == -1 && statusModel.finished) {
                    view.text = view.context.getString(R.string.battle_paritaet)
                    view.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20)
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                } else if (statusModel.winnerId == 0) {
                    view.text = view.context.getString(R.string.battle_no_winner)
                    view.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20)
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                } else {
                    if (statusModel.bet != 0) {
                        // A win shows twice the bet, so a bet of 10 shows "+20" with the coin
                        // icon.
                        view.text = "+" + statusModel.bet * 2
                        view.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view.context!!, R.drawable.coin_16), null)
                    } else {
                        view.text = view.context.getString(R.string.battle_victory)
                        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    }
                    view.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20)
                }
                // The time is shown relative to now.
                holder.timeView.text = QuizUtils.timeAgo(statusModel.time)
            } else if (holder is TextViewHolder) {
                holder.textView.text = model.text
            } else if (holder is StarsViewHolder) {
                // Wins and earnings are made visible only when positive; the count goes through
                // the plural-aware counter.
                if (model.winsCount > 0) {
                    val view = holder.winsView
                    view.visibility = View.VISIBLE
                    view.text = holder.counter.format(model.winsCount)
                }
                if (model.earned > 0) {
                    val view = holder.cleversView
                    view.visibility = View.VISIBLE
                    view.text = "+" + model.earned
                }
            } else if (holder is LeaderboardViewHolder) {
                (holder.itemView as BattleLeaderboardHeader).setData(model.topics!!, model.top!!)
            }
        }

        override fun getItemCount(): Int {
            return games.size
        }

        override fun getItemViewType(position: Int): Int {
            return games[position].type
        }

        /**
         * Holds one game row's views; tapping the row opens the prize selector for that game's
         * opponent.
         */
        private inner class GameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val avatar: CleverImage
            val nameView: TextView
            val timeView: TextView
            val prizeView: TextView

            init {
                avatar = itemView.findViewById<View>(R.id.avatar) as CleverImage
                nameView = itemView.findViewById<View>(com.vk.sdk.R.id.text) as TextView
                timeView = itemView.findViewById<View>(com.vk.sdk.R.id.time) as TextView
                prizeView = itemView.findViewById<View>(R.id.prize) as TextView
                avatar.applyCircleStyle()
                itemView.setOnClickListener {
                    // layoutPosition is read at click time, so the tap maps to the game the row
                    // currently shows, even after recycling.
                    val model = games[layoutPosition]
                    PrizeSelectorFragment.open(model.opponentObject, null, false)
                }
            }

        }

        private inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView

            init {

                textView = itemView.findViewById<View>(com.vk.sdk.R.id.text) as TextView
            }
        }

        /**
         * The header row's counter picks plural strings by the battle_victories_count_ prefix, and
         * the ajour view gets a WaveDrawable background.
         */
        private inner class StarsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val winsView: TextView
            val cleversView: TextView
            val counter = PluralStrings("battle_victories_count_")

            init {

                winsView = itemView.findViewById<View>(R.id.wins_counter) as TextView
                cleversView = itemView.findViewById<View>(R.id.clevers_counter) as TextView
                val ajour = itemView.findViewById<View>(R.id.ajour)
                val waveDrawable = WaveDrawable(ajour)
                waveDrawable.setColor(-0xb319)
                ajour.setBackgroundDrawable(waveDrawable)
            }
        }

        /**
         * Has no fields; onBindViewHolder casts itemView to BattleLeaderboardHeader to fill it.
         */
        private inner class LeaderboardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    companion object {

        /**
         * Builds the fragment with the only_new flag in its arguments and hands it to the scene
         * service to show, instead of returning it.
         */
        fun newInstance(onlyNew: Boolean) {
            val fragment = BattleHistoryFragment()
            val args = Bundle()
            args.putBoolean("only_new", onlyNew)
            fragment.arguments = args
            SceneService.getInstance().addFragmentWithAnimation(fragment, 1)
        }
    }
}
