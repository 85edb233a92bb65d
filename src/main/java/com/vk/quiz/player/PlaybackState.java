/*
 * Names the stages of a player's life, from creation to end or failure.
 */
package com.vk.quiz.player;

public enum PlaybackState {

    STARTED,

    PLAYING,

    PAUSED,

    FAILED,

    STOPPED,

    CREATED,

    ENDED
}
