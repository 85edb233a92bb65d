/*
 * Mutable fields for one coin rule: prize, bounds, display texts and flags. The companion holds
 * three type constants numbered 1 to 3.
 */
package models

class CoinRuleModel {
    var id: Int = 0
    var type: String? = null
    var notificationText: String? = null
    var listTitle: String? = null
    var listText: String? = null
    var prize: Int = 0
    var position: Int = 0
    var lowerBorder: Int = 0
    var upperBorder: Int = 0
    var isReused: Boolean = false
    var isShow: Boolean = false
    var promoAction: PromoAction? = null
    var viewType: Int = 0

    companion object {
        const val TYPE_NORMAL = 1
        const val TYPE_DIVIDER = 2
        const val TYPE_HEADER = 3
    }
}
