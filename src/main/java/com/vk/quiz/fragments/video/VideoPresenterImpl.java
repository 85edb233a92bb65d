/*
 * Presents the video screen by building a StateController from its creation bundle and holding the
 * view until detach is called. When a bundle is given, streamId is taken from the controller's
 * main model string.
 */
package com.vk.quiz.fragments.video;

import android.os.Bundle;

import com.vk.quiz.helpers.DebugLog;

import models.viewstates.StateController;

/**
 * Only onDestroy changes state here; onViewCreated, onPause and onResume do nothing.
 */
public class VideoPresenterImpl implements VideoContract.VideoPresenter {

    public static String TAG = "VIDEO_PRESENTER";
    /**
     * Built in the constructor from the bundle and returned by getStateController.
     */
    private StateController stateController;
    private VideoContract.VideoView view;
    private boolean isPaused = false;
    private boolean isStopped = false;
    private boolean isFinished = false;
    private boolean isStarted = false;
    private String streamId;

    public VideoPresenterImpl(VideoContract.VideoView view, Bundle data) {
        DebugLog.info(getClass().getName(), "");
        this.view = view;
        // StateController.get runs even when data is null; streamId is read only from a
        // non-null bundle and otherwise stays null.
        stateController = StateController.get(data);

        if (data == null){
            DebugLog.info(getClass().getName(), "mopl" + " bundle==null");
        } else {
            DebugLog.info(getClass().getName(), "mopl" + " bundle!=null" + "  mStateController.getMainModel()=" + stateController.getMainModelSrt());
            streamId = stateController.getMainModelSrt();
        }
    }

    @Override
    public void onViewCreated() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        isFinished = true;
    }

    @Override
    public void detach() {
        // Drops the view reference, so the presenter no longer keeps the view alive once it is
        // gone.
        this.view = null;
    }

    @Override
    public StateController getStateController() {
        return stateController;
    }
}
