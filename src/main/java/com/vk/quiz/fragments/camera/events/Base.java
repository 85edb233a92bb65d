/*
 * Abstract base for event panels shown in the camera bottom sheet. Every constructor runs
 * initViews, so subclasses inflate their layout while the object is still being built. Subclasses
 * show an event and react to scanning start, scanning pause and location clearing. The base holds
 * the shared repository and an optional listener, through which panels ask the host to change the
 * sheet state, expand it, or open GPS settings.
 */
package com.vk.quiz.fragments.camera.events;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vk.quiz.R;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.helpers.location.LocationController;

import models.CameraQREventModel;

public abstract class Base extends FrameLayout {

    protected QuizRepository repository = QuizRepository.getInstance();

    public interface BaseListener {
        void setBottomSheetState(int state);
        void onGpsSettingsRequested();
        void onExpandRequested();
    }

    protected BaseListener listener;

    public Base(Context context) {
        super(context);
        init();
    }

    public Base(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Base(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // This runs inside the superclass constructor, before subclass field initializers run.
        // Subclasses must not rely on their own initialized fields in initViews.
        initViews();
    }

    protected abstract void initViews();

    public abstract void showEvent(CameraQREventModel cameraQREventModel);

    public void setListener(BaseListener listener) {
        this.listener = listener;
    }

    public abstract void onHeightChanged(int height);

    public abstract void startScanning();

    public abstract void pauseScanning();

    public abstract void clearLocations();

    /**
     * Always true here. VKFest.showEvent stops before loading locations when an override returns
     * false.
     */
    protected boolean isReady() {
        return true;
    }

    /**
     * When GPS is off, shows a non-cancelable dialog and returns false. The dialog's OK button
     * asks the listener to open GPS settings. Callers stop their work on false, as
     * VKFest.showEvent does.
     */
    protected boolean checkGpsEnabled() {
        if (!LocationController.getCurrent().isGpsEnabled()) {
            new AlertDialog.Builder(this.getContext())
                    .setMessage(R.string.gps_disabled)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onGpsSettingsRequested();
                            }
                        }
                    })
                    .setCancelable(false).show();
            return false;
        }
        return true;
    }
}
