/*
 * Names the ways a video frame can be scaled into its view.
 */
package com.vk.quiz.player;

public enum VideoScale {

    CROP,

    FIT,

    FIT_ONE_DIMEN
};
