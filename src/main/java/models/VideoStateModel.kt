/*
 * Mutable holder for one video stream's playback state: stream and player choice, frame size,
 * actual and desired playback state, positions, scaling, and mp4, HLS and RTMP addresses each
 * paired with a path.
 */
package models

import com.vk.quiz.player.PlaybackState
import com.vk.quiz.player.PlayerType
import com.vk.quiz.player.StreamFormat
import com.vk.quiz.player.VideoScale

class VideoStateModel {
    var streamId: String? = null
    var streamModel: StreamModel? = null
    var videoType: StreamFormat? = null
    var playerType: PlayerType? = null
    var videoWidth: Int = 0
    var videoHeight: Int = 0
    var playerState: PlaybackState? = null
    var desiredState: PlaybackState? = null
    var imageUrl: String? = null
    var failPos: Long = 0
    var curPos: Long = 0
    var videoFitType: VideoScale? = null

    var urlMp4: String? = null
    var urlMp4Path: String? = null
    var urlHls: String? = null
    var urlHlsPath: String? = null
    var urlRtmp: String? = null
    var urlRtmpPath: String? = null
}
