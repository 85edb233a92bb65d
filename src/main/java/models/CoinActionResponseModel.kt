package models

class CoinActionResponseModel {
    /**
     * Defaults mean no success, zero amounts and no notification.
     */
    var isSuccess: Boolean = false
    var balance: Int = 0
    var prize: Int = 0
    var notificationText: String? = null
    var canBeShownDuringGame: Boolean = false //нужно показать еще раз уведомление во время игры
}
