/*
 * Stores the onboarding flag on click, so the battle result screen stops showing its popup.
 */
package ui.battle.result

import android.view.View
import com.vk.quiz.helpers.PreferenceCache

object OnboardingClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        PreferenceCache.getInstance().putBoolean("onboard_battle_finish", true)
    }
}
