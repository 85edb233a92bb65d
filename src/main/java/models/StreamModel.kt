package models

import java.util.EnumSet

/**
 * A video or live broadcast as ApiResponseParser.parseStream fills it. The id is the combined
 * "<ownerId>_<videoId>" stream id, see combineId.
 */
class StreamModel {

    /**
     * VK live_status values, upper-cased; UNKNOWN when the video sends none (a record).
     */
    enum class Status {
        WAITING, STARTED, FINISHED, FAILED, UPCOMING, UNKNOWN
    }

    var id: String? = null
    var videoId: Int = 0
    var userId: Int = 0
    var title: String? = null
    var duration: Int = 0
    var date: Int = 0
    var views: Int = 0
    var comments: Int = 0
    var photoSmall: String? = null
    var photoMedium: String? = null
    var photoBig: String? = null

    var videoUrlLiveHLS: String? = null
    var videoUrlLiveRTMP: String? = null
    var videoUrlLiveMP360: String? = null
    var videoUrlLiveMP480: String? = null
    var videoUrlLiveMP720: String? = null

    var accessKey: String? = null
    var postId: Int = 0
    var streamUrl: String? = null
    var streamKey: String? = null
    var thumbUploadUrl: String? = null

    var isLive: Boolean = false
    var likes: Int = 0
    var userLikes: Int = 0
    var isCanComment: Boolean = false
    var isCanRepost: Boolean = false
    var isCanEdit: Boolean = false
    var isConverted: Boolean = false
    var spectators: Int = 0
    var balance: Int = 0
    var isBalanceAvailable: Boolean = false

    var status: Status? = null
    /**
     * True when the status is one of G_LIVE, i.e. the video is a live broadcast, not a record.
     */
    var isRealLive: Boolean = false

    fun isLiveRunnig(): Boolean = isRealLive && status == Status.STARTED

    fun isLiveUpcoming(): Boolean = isRealLive && (status == Status.UPCOMING || status == Status.WAITING)

    fun isLiveFinished(): Boolean = isRealLive && (status == Status.FINISHED || status == Status.FAILED)

    fun isLiveRecord(): Boolean = !isRealLive

    companion object {
        /**
         * The statuses a live broadcast has; a record has none of them.
         */
        @JvmField
        val G_LIVE: EnumSet<Status> = EnumSet.of(Status.WAITING, Status.STARTED, Status.FINISHED, Status.FAILED, Status.UPCOMING)

        @JvmStatic
        fun combineId(videoId: Int, ownerId: Int): String {
            return "${ownerId}_$videoId"
        }

        @JvmStatic
        fun getUserIdFromStreamId(streamId: String): Int {
            return streamId.substring(0, streamId.lastIndexOf('_')).toInt()
        }

        @JvmStatic
        fun getVideoIdFromStreamId(streamId: String): Int {
            return streamId.substring(streamId.lastIndexOf('_') + 1).toInt()
        }

        /**
         * The URL without its query and fragment, so two URLs of one stream that differ only in
         * their (per-request) parameters compare equal.
         */
        @JvmStatic
        fun getFixedUrlPath(url: String?): String? {
            if (url == null) return null
            var end = url.length
            val query = url.indexOf('?')
            if (query >= 0) end = query
            val fragment = url.indexOf('#')
            if (fragment in 0 until end) end = fragment
            return url.substring(0, end)
        }
    }
}
