package models

/**
 * A promo from getStartData's "promo" map or an in-game banner event. The action data is the URL
 * to open (for "url" and "store" actions); colors are ARGB ints.
 */
class PromoAction {
    var icon: String? = null
    var title: String? = null
    var text: String? = null
    var buttonText: String? = null
    var isButtonHighlight: Boolean = false
    var isForMoscow: Boolean = false
    var actionType: String? = null
    var actionData: String? = null
    var backgroundColor: Int = 0
    /**
     * -1 (white) until the promo sends a text color; the in-game block keeps its own color then.
     */
    var textColor: Int = -1
    var actionID: Int = 0
    var giftIds: HashSet<Int> = HashSet()
    /**
     * Seconds the in-game banner stays shown.
     */
    var duration: Int = 0
    var prize: Int = 0
}
