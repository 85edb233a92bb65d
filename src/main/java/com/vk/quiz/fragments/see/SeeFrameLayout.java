/*
 * A frame layout that passes keyboard show and hide notifications from its base class on to
 * registered SwipeListeners, giving the keyboard height for the current orientation when it is
 * shown. It also holds a stream id, presenter and view contract set from outside, along with three
 * thresholds computed from dp values when it is constructed. cleanup releases the subscription and
 * the animator, and clearListeners drops the listener list, after which notifications are skipped.
 * Touch events go to the superclass unchanged.
 */
package com.vk.quiz.fragments.see;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.vk.quiz.helpers.KeyboardUtils;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.FrameLayoutKeyboardNotifer;

import java.util.ArrayList;

import io.reactivex.disposables.Disposable;

public class SeeFrameLayout extends FrameLayoutKeyboardNotifer {

    boolean touchStarted = false;
    int touchState = 0;
    Rect hitRect = new Rect();

    public interface SwipeListener {
        void onKeyboardHidden();

        void onKeyboardShown(int height);
    }

    public SeeFrameLayout(Context context) {
        super(context);
        initThresholds();
    }

    public SeeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThresholds();
    }

    public SeeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initThresholds();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeeFrameLayout(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initThresholds();
    }

    /**
     * Each of the four constructors calls this after super, so the thresholds are set to 70, 70
     * and 20 dp run through QuizUtils.dpToPxScaled whichever constructor is used.
     */
    private void initThresholds() {
        thresholdHeight = QuizUtils.dpToPxScaled(70.0F,getContext());
        thresholdWidth = QuizUtils.dpToPxScaled(70.0F,getContext());
        thresholdMargin = QuizUtils.dpToPxScaled(20.0F,getContext());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public SeeContract.SeeContractPresenter getPresenter() {
        return presenter;
    }

    public void setPresenter(SeeContract.SeeContractPresenter presenter) {
        this.presenter = presenter;
    }

    public void setPauseMeasure(boolean pauseMeasure) {
        this.pauseMeasure = pauseMeasure;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setSeeView(SeeContract.SeeViewContract seeView) {
        this.seeView = seeView;
    }

    private String streamId;

    private SeeContract.SeeContractPresenter presenter;
    private SeeContract.SeeViewContract seeView;


    boolean swiping = false;



    float downX = 0.0F;
    float downY = 0.0F;
    float moveDelta = 0.0F;

    float thresholdHeight = 0.0F;
    float thresholdWidth = 0.0F;
    float thresholdMargin = 0.0F;

    /**
     * Listeners are notified in the order they were added, and one added twice is notified twice.
     */
    private ArrayList<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private Disposable disposable;
    private ValueAnimator animator;
    private boolean pauseMeasure;


    public void addListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /**
     * The null check covers the state after clearListeners has set the list to null.
     */
    private void notifyListenersKeyboardHidden() {
        if (listeners == null) return;
        for (SwipeListener listener : listeners) {
            listener.onKeyboardHidden();
        }
    }

    private void notifyListenersKeyboardShown(int height) {
        if (listeners == null) return;
        for (SwipeListener listener : listeners) {
            listener.onKeyboardShown(height);
        }
    }


    /**
     * Each resource is nulled once released, so a second call does nothing more. Animator
     * listeners are removed before cancel so the cancel and end callbacks that cancel fires reach
     * no one.
     */
    public void cleanup(){
        if(disposable!=null) {
            disposable.dispose();
            disposable = null;
        }
        touchStarted = false;

        if(animator!=null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }
    /**
     * Empties the list and then sets it to null, so later keyboard notifications are skipped by
     * the null checks.
     */
    public void clearListeners() {
        if(listeners!=null) {
            listeners.clear();
            listeners = null;
        }
    }

    @Override
    public void notifyKeyboardShown() {
        super.notifyKeyboardShown();
        int orientation = getResources().getConfiguration().orientation;
        // Passes on the keyboard height for the current orientation.
        notifyListenersKeyboardShown(KeyboardUtils.getKeyboardHeight(orientation));
    }

    @Override
    public void notifyKeyboardHidden() {
        super.notifyKeyboardHidden();
        // Keyboard hidden is passed on to the listeners.
        notifyListenersKeyboardHidden();
    }
}
