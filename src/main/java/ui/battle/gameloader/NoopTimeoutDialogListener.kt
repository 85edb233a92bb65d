/*
 * Empty button callback attached to the OK button of the next-question timeout dialog.
 */
package ui.battle.gameloader

import com.vk.quiz.widgets.AlertDialogWrapper.ButtonCallback

object NoopTimeoutDialogListener : ButtonCallback {

    override fun onResult(actionId: Int) {}
}
