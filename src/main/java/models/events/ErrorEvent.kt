/*
 * Carries an error message; build returns a new event with the message already set.
 */
package models.events

class ErrorEvent {

    var message: String? = null

    companion object {

        fun build(message: String): ErrorEvent {
            val event = ErrorEvent()
            event.message = message

            return event
        }
    }
}
