/*
 * Defines the contract between a video screen's view and its presenter. The view side covers
 * playback control, its player and container, audio focus, overlays and action requests returned
 * as Observables, and seeking in milliseconds; the presenter side adds view creation, detaching
 * and access to a StateController on top of LifecycleListener's callbacks.
 */
package com.vk.quiz.fragments.video;

import android.widget.FrameLayout;

import com.vk.quiz.player.VideoScale;
import com.vk.quiz.fragments.see.SeeViewStateController;
import com.vk.quiz.foreground.Player2;
import com.vk.quiz.helpers.LifecycleListener;
import com.vk.quiz.helpers.PresenterAware;
import com.vk.quiz.widgets.DetachableFrameLayout;

import io.reactivex.Observable;

import models.viewstates.StateController;

public interface VideoContract {
    interface VideoView extends PresenterAware<VideoPresenter> {
        void restartPlayback();

        void resizeVideo();

        Player2 getPlayer();

        void updateAudioFocus(boolean noMute, boolean noPause);

        void setStateController(SeeViewStateController stateController);

        FrameLayout getContainer();

        void stopVideo();

        void onVideoEnded();

        Observable<Object> addOverlay(DetachableFrameLayout overlay, FrameLayout.LayoutParams params, float x, float y, String reason);

        Observable<Object> requestAction(String streamId, VideoScale fitType);

        void seekTo(long ms);
    }

    interface VideoPresenter extends LifecycleListener {
        void onViewCreated();

        void detach();

        StateController getStateController();
    }
}
