/*
 * Names the container or protocol a video stream arrives in.
 */
package com.vk.quiz.player;

public enum StreamFormat {
    MP4,
    RTMP,
    HLS
}
