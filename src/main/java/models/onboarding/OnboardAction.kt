package models.onboarding

import android.os.Bundle

/**
 * What a card's button does: type "in_app" (url names the screen) or "url" (url is opened).
 * buttonText stays null when the card shows no button; extra holds the screen arguments.
 */
class OnboardAction {
    var type: String? = null
    var url: String? = null
    var buttonText: String? = null
    var extra: Bundle? = null
}
