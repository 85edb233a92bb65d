/*
 * Button callback that does nothing; used for the game-over dialog's OK button.
 */
package ui.battle.gameloader

import com.vk.quiz.widgets.AlertDialogWrapper.ButtonCallback

object NoopDialogListener : ButtonCallback {

    override fun onResult(actionId: Int) {

    }
}
