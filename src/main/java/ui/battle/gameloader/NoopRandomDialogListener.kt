/*
 * Empty button callback attached to the OK button of the no-random-opponent dialog.
 */
package ui.battle.gameloader

import com.vk.quiz.widgets.AlertDialogWrapper.ButtonCallback

internal object NoopRandomDialogListener : ButtonCallback {

    override fun onResult(actionId: Int) {

    }
}
