/*
 * Play-without-prize button of the open-app dialog: sets no_prize on the Bundle from show, then
 * starts the loader with it.
 */
package ui.battle.gameloader

import android.os.Bundle
import com.vk.quiz.widgets.AlertDialogWrapper.ButtonCallback

class PlayWithoutPrizeListener internal constructor(private val args: Bundle) : ButtonCallback {

    override fun onResult(actionId: Int) {
        args.putBoolean("no_prize", true)
        GameLoaderFragment.startFragment(args)
    }
}
