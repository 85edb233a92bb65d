/*
 * Shows a matchmaking screen: three strips of scrolling friend avatars, a searching caption, and,
 * when a bonus game applies, a prize row showing the selected coin gift and the remaining wins.
 * buildLayout builds the whole view tree at once, reading forceNoPrize and bonusGameModel only at
 * that moment, and then calls getAvatars. getAvatars asks the VK API for avatar strings, keeps at
 * most 101 of them, and passes them through set to every UsersStrip, which starts its own
 * animation.
 */
package ui.battle.gameloader.random

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.vk.quiz.Live
import com.vk.quiz.R
import com.vk.quiz.api.GiftManager
import com.vk.quiz.helpers.PluralStrings
import com.vk.quiz.helpers.TextCache
import com.vk.quiz.widgets.CleverImage
import com.vk.quiz.widgets.CleverTextView
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.VKResponse
import core.format
import core.toDp
import models.battle.BattleBonusGameModel

class RandomUsersView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Read only inside buildLayout; together with a non-null bonusGameModel whose limitReached is
     * false, it decides whether the prize description and prize row are added, so it must be set
     * before buildLayout is called.
     */
    var forceNoPrize = false
    /**
     * Three strips stacked top to bottom; set gives them item sizes of 30, 28 and 30 dp, matching
     * the strip heights used in buildLayout, so each avatar fills its strip's height.
     */
    private val strips = arrayOf(UsersStrip(context), UsersStrip(context), UsersStrip(context))

    /**
     * Supplies the gift id and the winner counts for the prize row; assigning it after buildLayout
     * does not change views that were already built.
     */
    var bonusGameModel: BattleBonusGameModel? = null

    /**
     * Each call adds another full set of children and sends another avatar request, because
     * earlier views are never removed.
     */
    fun buildLayout() {


        val layout = LinearLayout(context)
        with(layout) {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(strips[0], LinearLayout.LayoutParams(MATCH_PARENT, 30f.toDp()))
            addView(strips[1], LinearLayout.LayoutParams(MATCH_PARENT, 28f.toDp()).apply { topMargin = 8f.toDp() })
            addView(strips[2], LinearLayout.LayoutParams(MATCH_PARENT, 30f.toDp()).apply { topMargin = 8f.toDp() })

            CleverTextView(context).apply {
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                typeface = Live.getTypeface(Live.FontType.TYPE_BOLD)
                text = format(R.string.searching_for_opponent)
                gravity = Gravity.CENTER
                addView(this, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                        .apply {
                            gravity = Gravity.CENTER
                            topMargin = 40f.toDp()
                        })
            }

            // Same prize condition as the one checked for the bottom block, so the description
            // text and the gift row are both shown or both left out.
            if (!forceNoPrize && bonusGameModel != null && !bonusGameModel!!.limitReached) {

                CleverTextView(context)
                        .apply {
                            setTextColor(Color.WHITE)
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                            text = format(R.string.searching_for_opponent_descr)
                            gravity = Gravity.CENTER
                            addView(this, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                                    .apply {
                                        gravity = Gravity.CENTER
                                        topMargin = 8f.toDp()
                                        rightMargin = 52f.toDp()
                                        leftMargin = 52f.toDp()
                                    })
                        }
            }


        }

        // Centered in the frame, then lifted 60 dp by the negative top margin, which keeps it
        // clear of the bottom block.
        addView(layout, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                .apply {
                    gravity = Gravity.CENTER
                    setMargins(0, -60f.toDp(), 0, 0)
                })

        // Second column, pinned to the bottom of the frame by its layout gravity, with 16 dp of
        // padding on every side.
        LinearLayout(context)
                .apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER

                    val paddingsAll = 16f.toDp()
                    setPadding(paddingsAll, paddingsAll, paddingsAll, paddingsAll)

                    CleverTextView(context).apply {
                        gravity = Gravity.CENTER
                        text = format(R.string.battle_speed_descr)
                        setTextColor(0x88FFFFFF.toInt())
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                        addView(this, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = 16f.toDp(); gravity = Gravity.CENTER_HORIZONTAL })
                    }

                    // The prize part is a 1 dp translucent divider followed by a row with the gift
                    // image on the left and two text lines on the right.
                    if (!forceNoPrize && bonusGameModel != null && !bonusGameModel!!.limitReached) {
                        View(context)
                                .apply {
                                    setBackgroundColor(0x1AFFFFFF)
                                    addView(this, LinearLayout.LayoutParams(MATCH_PARENT, 1f.toDp())
                                            .apply {
                                                bottomMargin = 16f.toDp()
                                            })
                                }

                        LinearLayout(context)
                                .apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER_VERTICAL

                                    CleverImage(context).apply {
                                        // getCoinGift can return null for the selected id; in that
                                        // case no image is loaded and the 56 dp slot stays empty.
                                        GiftManager.QuizGameInfoFactory.instance.getCoinGift(bonusGameModel!!.selectedGiftId)?.let {
                                            loadWithoutDiskCache(it.image)
                                        }

                                        addView(this, LinearLayout.LayoutParams(56f.toDp(), 56f.toDp()))
                                    }

                                    LinearLayout(context).apply {
                                        orientation = LinearLayout.VERTICAL
                                        gravity = Gravity.CENTER_VERTICAL

                                        CleverTextView(context)
                                                .apply {
                                                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                                                    setTextColor(Color.WHITE)
                                                    setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD))
                                                    text = TextCache.getInstance().getText("bonus_game_waiting_text")
                                                    addView(this)
                                                }

                                        CleverTextView(context)
                                                .apply {
                                                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                                                    setTextColor(Color.WHITE)
                                                    typeface = Live.getTypeface(Live.FontType.TYPE_MEDIUM)
                                                    // Example: a bonusGameAmount of 5 with 2 entries in
                                                    // currentWinners gives limit 3, so the "wins_left_"
                                                    // plural is formatted for 3. With 5 or more winners,
                                                    // limit is 0 or less and the fixed
                                                    // win-and-take-prize string is shown.
                                                    val winsLeft = bonusGameModel!!.currentWinners.size
                                                    val limit = bonusGameModel!!.bonusGameAmount - winsLeft
                                                    text = if (limit <= 0) {
                                                        format(R.string.win_and_take_prize)
                                                    } else {
                                                        PluralStrings("wins_left_").format(limit)
                                                    }
                                                    addView(this)
                                                }


                                    }.also { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { leftMargin = 16f.toDp() }) }
                                }.also { addView(it) }
                    }

                }
                .also {
                    addView(it, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM })
                }

        getAvatars()
    }

    private fun getAvatars() {
        // Calls a server-side execute method and expects a JSON object whose "response" field is
        // an array; each item is read as a string and later loaded as an avatar image.
        VKRequest("execute.getFriendsAvatarsBig")
                .executeWithListener(object : VKRequest.VKRequestListener() {
                    override fun onComplete(vkResponse: VKResponse) {
                        super.onComplete(vkResponse)
                        // Any Throwable thrown while parsing the response or filling the strips is
                        // caught and dropped, so the strips then stay without avatars.
                        try {
                            val values = arrayListOf<String>()
                            vkResponse
                                    .json
                                    .getJSONArray("response")
                                    .let {
                                        // Takes entries up to and including index 100
                                        for (index in 0 until it.length()) {
                                            values.add(it.optString(index))
                                            if (index == 100) {
                                                break
                                            }
                                        }
                                        set(values)
                                    }
                        } catch (e: Throwable) {
                        }
                    }
                })
    }

    /**
     * All three strips sample from the same list, but each draws its own random picks; every strip
     * indexes data directly, so the list needs at least one entry.
     */
    fun set(data: List<String>) {
        strips[0].populate(data, 30f.toDp())
        strips[1].populate(data, 28f.toDp())
        strips[2].populate(data, 30f.toDp())
    }

    /**
     * Gives the class a (Context, AttributeSet) constructor, the signature Android's layout
     * inflater looks up, and passes a zero default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
}
