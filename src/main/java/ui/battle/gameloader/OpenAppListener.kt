/*
 * Button callback for the open-app choice; like the install callback, it opens the model's
 * popupLink through QuizUtils.openUrl, using the SceneService activity, and ignores actionId.
 */
package ui.battle.gameloader

import android.content.Context
import com.vk.quiz.api.SceneService
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.AlertDialogWrapper.ButtonCallback
import models.battle.BattleBonusGameModel

class OpenAppListener internal constructor(private val bonusGameModel: BattleBonusGameModel) : ButtonCallback {

    override fun onResult(actionId: Int) {
        QuizUtils.openUrl(SceneService.getInstance().activity as Context, bonusGameModel.popupLink)
    }
}
