/*
 * Play button of the bonus game popup; starts the loader with the arguments built in show,
 * unchanged.
 */
package ui.battle.gameloader

import android.os.Bundle
import com.vk.quiz.widgets.AlertDialogWrapper.ButtonCallback

class PlayBonusGameListener internal constructor(private val args: Bundle) : ButtonCallback {

    override fun onResult(actionId: Int) {
        GameLoaderFragment.startFragment(args)
    }
}
