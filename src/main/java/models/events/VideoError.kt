/*
 * Carries a stream id; build returns a new event with that id set.
 */
package models.events

class VideoError {
    var streamId: String? = null

    companion object {

        fun build(streamId: String): VideoError {
            val event = VideoError()

            event.streamId = streamId

            return event
        }
    }
}
