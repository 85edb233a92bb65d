/*
 * Names the video player backends that can be chosen.
 */
package com.vk.quiz.player;

public enum PlayerType {
    VLC,
    VITAMIO,
    EXO, PROJECTOR
}
