/*
 * Button callback for the install choice in the bonus game dialog: it opens the model's popupLink
 * through QuizUtils.openUrl, uses the SceneService activity as context and ignores actionId.
 */
package ui.battle.gameloader

import android.content.Context
import com.vk.quiz.api.SceneService
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.AlertDialogWrapper.ButtonCallback
import models.battle.BattleBonusGameModel

internal class InstallAppListener(private val bonusGameModel: BattleBonusGameModel) : ButtonCallback {

    override fun onResult(actionId: Int) {
        QuizUtils.openUrl(SceneService.getInstance().activity as Context, bonusGameModel.popupLink)
    }
}
