/*
 * A FrameLayout that passes explicit notifyDetached and notifyAttached calls on to a single
 * VideoMoverListener. It logs child detach and attach and each change of listener. Nothing in the
 * class calls the notify methods itself, so callers must invoke them at the right moments.
 */
package com.vk.quiz.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vk.quiz.helpers.DebugLog;

public class DetachableFrameLayout extends FrameLayout {
    /**
     * Only one listener is held; setting a new one replaces the old one, and null means
     * notifications are dropped.
     */
    private VideoMoverListener videoMoverListener;


    public DetachableFrameLayout(Context context) {
        super(context);
    }

    public DetachableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public DetachableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Not tied to the view's own attach or detach lifecycle; it fires only when code calls it.
     */
    public void notifyDetached() {
        DebugLog.info(getClass().getName(),"miasdfs informOnDetachListeners mVideoMoverListner="+videoMoverListener);
        if (videoMoverListener != null) {
            videoMoverListener.onMoverDetached();
        }
    }

    public void notifyAttached() {
        if (videoMoverListener != null) {
            videoMoverListener.onMoverAttached();
        }
    }

    @Override
    public void detachViewFromParent(View child) {
        DebugLog.info(getClass().getName(),"miasdfs detachViewFromParent  = "+getParent());
        super.detachViewFromParent(child);
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        DebugLog.info(getClass().getName(),"miasdfs attachViewToParent  = "+getParent());
        super.attachViewToParent(child, index, params);
    }

    public VideoMoverListener getVideoMoverListner() {
        return videoMoverListener;
    }

    public void setVideoMoverListner(VideoMoverListener videoMoverListner) {
        DebugLog.info(getClass().getName(),"miasdfs setVideoMoverListner  = "+videoMoverListner);
        this.videoMoverListener = videoMoverListner;
    }

     /**
      * Implemented by whatever owns the moved content, to react when the container is reported
      * detached or attached.
      */
     public interface VideoMoverListener {
        void onMoverDetached();
        void onMoverAttached();
    }
}
