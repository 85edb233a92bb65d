/*
 * Holds a previous holder id and a ready flag; setHolderReadyChecked only ever clears the flag.
 */
package models.events

class VideoGoBackEvent {

    var prevHolderId: String? = null
    var isHolderReady: Boolean = false

    fun setHolderReadyChecked(holderReady: Boolean) {
        if (!holderReady) {
            isHolderReady = holderReady
        }
    }
}
