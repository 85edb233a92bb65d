/*
 * Carries a message string; build returns a new event with that message set.
 */
package models.events

class ToastEvent {

    var message: String? = null

    companion object {

        fun build(message: String): ToastEvent {
            val event = ToastEvent()
            event.message = message

            return event
        }
    }
}
