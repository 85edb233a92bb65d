/*
 * Reacts to the friend timer view: when time runs out or start is pressed, it marks the fragment's
 * opponent as ready and fades the view to alpha 0 without removing it.
 */
package ui.battle.gameloader

import ui.battle.gameloader.friend.OpponentTimerView

class OpponentTimerListener internal constructor(
        private val view: OpponentTimerView,
        private val fragment: GameLoaderFragment) : OpponentTimerView.TimerListener {

    override fun onTimeUp() {
        fragment.opponentReady = true
        fadeOut()
    }

    private fun fadeOut() {
        view.animate().alpha(0f).start()
    }

    override fun onStartClicked() {
        fragment.opponentReady = true
        fadeOut()
    }
}
