/*
 * Handles an incoming battle invitation. loadIncomingBattle checks that no conflicting screen is
 * open, fetches the invitation, stores it in gameStatus and then shows the invite dialog.
 * Accepting checks the screen state again and opens the game loader. Declining sends a
 * cancellation and dispatches event 5 with the battle id. The context must be an Activity, because
 * the dialog code casts it to one.
 */
package app.storage

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.PorterDuff
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.vk.quiz.R
import com.vk.quiz.helpers.EventDispatcher
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.helpers.ReactiveVkRequest
import com.vk.quiz.api.SceneService
import com.vk.quiz.widgets.CleverImage
import com.vk.sdk.api.VKError
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.VKResponse
import models.battle.BattleGameStatusModel
import ui.battle.gameloader.GameLoaderFragment

class BattleStartGameHelper(private val context: Context, private val battleId: Long) {

    /**
     * Kept so the close, accept and decline buttons can cancel the dialog that was shown.
     */
    private var inviteDialog: AlertDialog? = null
    private var sceneService = SceneService.getInstance()
    /**
     * Set only by a successful fetch; showInviteDialog reads it for the sender's photo, name and
     * bet.
     */
    private var gameStatus: BattleGameStatusModel? = null

    /**
     * Shows a long toast that explains the refusal; a see view gets its own message, ahead of the
     * game, result and loader screens.
     */
    private fun canStartBattle(): Boolean {
        when {
            sceneService.isSeeViewShown ->  {
                Toast.makeText(context, R.string.cannot_start_battle_in_see, Toast.LENGTH_LONG).show()
                return false
            }
            sceneService.isGameViewShown || sceneService.isBattleResultShown || sceneService.isGameLoaderShown ->  {
                Toast.makeText(context, R.string.finish_battle_first, Toast.LENGTH_LONG).show()
                return false
            }
        }
        return true
    }


    fun loadIncomingBattle() {
        if (!canStartBattle()) {
            return
        }
        ReactiveVkRequest<Any>("execute.getIncomingBattle")
                .addParameter("game_id", battleId)
                .executeWithListener(object : VKRequest.VKRequestListener() {
                    override fun onComplete(response: VKResponse?) {
                        super.onComplete(response)
                        // The "response" object of the reply's JSON becomes the game status model.
                        val m = response!!.json.optJSONObject("response")
                        gameStatus = BattleGameStatusModel(m)
                        showInviteDialog()
                    }

                    override fun onError(error: VKError?) {
                        super.onError(error)
                        // A failed fetch only passes a message to QuizUtils.noop, so no dialog
                        // appears.
                        QuizUtils.noop("Battle loading error: ${error?.errorCode} ${error?.errorMessage} ${error?.errorReason}")
                    }
                })
    }


    private fun showInviteDialog() {
        val v = LayoutInflater.from(context).inflate(R.layout.battle_game_starter, null)
        v.findViewById<View>(R.id.close).setOnClickListener {
            dismissDialog()
        }

        val dialogBuilder = AlertDialog.Builder(context, R.style.AlertDialogCustom)
        dialogBuilder.setView(v)

        v.findViewById<View>(R.id.button_accept).setOnClickListener {
            // The check runs again because a conflicting screen may have opened while the dialog
            // was visible; the dialog closes either way.
            if (canStartBattle()) {
                startBattle()
            }
            dismissDialog()
        }
        v.findViewById<View>(R.id.button_decline).setOnClickListener {
            sendCancelInvitation()
            dismissDialog()
        }

        val imageView = v.findViewById<CleverImage>(R.id.icon)
        imageView.applyCircleStyle()
        imageView.loadSmallCached(gameStatus?.fromUser?.photoMedium)

        val titleView = v.findViewById<TextView>(R.id.title)
        // Multiply-tints the title's background with an opaque green.
        titleView.background.setColorFilter(0xFF28D36F.toInt(), PorterDuff.Mode.MULTIPLY)

        val message = v.findViewById<TextView>(R.id.user_name)
        val messageFormat = context.getString(R.string.user_invites_to_battle)
        message.text = String.format(messageFormat, gameStatus?.fromUser?.firstName)

        // Needs gameStatus to be set, as loadIncomingBattle does before it calls this.
        val bet = gameStatus?.bet!!
        // The prize row appears only for a positive bet; with a bet of 50 the button shows the
        // formatted 50 and the prize reads "+100".
        if (bet > 0) {
            v.findViewById<View>(R.id.prize_layout).visibility = View.VISIBLE
            val btnAccept = v.findViewById<TextView>(R.id.button_accept)
            val btnTitleFormat = btnAccept.context.getString(R.string.accept_for_clevers)

            btnAccept.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_coin_22_shadow, 0)
            btnAccept.text = String.format(btnTitleFormat, bet)
            // The coin icon takes up space on the right, so right padding shrinks by a factor of
            // 1.5, e.g. 30 px becomes 20 px.
            btnAccept.setPadding(
                    btnAccept.paddingLeft,
                    btnAccept.paddingTop,
                    (btnAccept.paddingRight / 1.5).toInt(),
                    btnAccept.paddingBottom
            )
            v.findViewById<TextView>(R.id.victory_prize).text =  "+${bet * 2}"
        }


        val activity = context
        // A destroyed Activity gets no dialog, and inviteDialog stays unset.
        if (!(activity as Activity).isDestroyed) {
            val alert = dialogBuilder.create()
            alert.show()

            val windowManager = activity.windowManager
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            // The width is set after show; on a 1080 px wide display the dialog becomes 864 px
            // wide.
            alert.window?.setLayout((size.x * 0.8f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            this.inviteDialog = alert
        }
    }

    private fun dismissDialog() {
        this.inviteDialog?.cancel()
    }

    private fun sendCancelInvitation() {
        ReactiveVkRequest<Any>("streamQuiz.anytimeCancelInvitation")
                .addParameter("game_id", battleId)
                .executeWithListener(object : VKRequest.VKRequestListener() {
                    override fun onComplete(response: VKResponse?) {
                        super.onComplete(response)
                        // Listeners hear about the decline only after the server confirms it; a
                        // failed request dispatches nothing.
                        EventDispatcher.getInstance().dispatch(5, battleId)
                    }
                })
    }

    private fun startBattle() {
        // Only the battle id is known here, so the other loader arguments are null or false.
        GameLoaderFragment.show(
                prize = null,
                gameId = battleId,
                opponent = null,
                isRandomGame = false,
                bonusGameModel = null
        )
    }

}
