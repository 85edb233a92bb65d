/*
 * Watches its own layouts to tell when the soft keyboard opens, closes or changes height, and
 * reports that to one KeyboardListener. Each onLayout posts a check that compares the window's
 * visible frame with the root view's height. The last shown height and visibility are kept in
 * fields so the listener is only called on a change. Before each shown callback the height is
 * saved through KeyboardUtils together with the orientation the listener reports.
 */
package com.vk.quiz.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.KeyboardUtils;

public class FrameLayoutKeyboardNotifer extends FrameLayout {
    private Rect visibleFrame = new Rect();
    private KeyboardListener listener;
    private int keyboardHeight = 0;
    private boolean keyboardShown = false;

    public FrameLayoutKeyboardNotifer(Context context) {
        super(context);
    }

    public FrameLayoutKeyboardNotifer(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FrameLayoutKeyboardNotifer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FrameLayoutKeyboardNotifer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
        int getScreenOrientation();
    }

    public void setOnKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Every layout pass, including the ones caused by the keyboard resizing the window, leads
        // to a new keyboard check.
        updateKeyboardState();
    }

    /**
     * The height is the root height minus the status bar (only when the visible frame starts below
     * the top), minus the navigation bar, minus the visible frame height. For a 1920 root, a frame
     * from 72 to 1100, a 72 status bar and no navigation bar: 1848 - 1028 = 820.
     */
    public int getKeyboardHeight() {
        View rootView = getRootView();

        getWindowVisibleDisplayFrame(visibleFrame);

        float statusBarHeight = visibleFrame.top != 0 ? QuizUtils.getStatusBarHeight(getContext()) : 0;

        float bottomNavigationBarHeight = QuizUtils.getNavigationBarHeight(rootView);

        float realHeight = rootView.getHeight() - statusBarHeight - bottomNavigationBarHeight;

        return (int) realHeight - (visibleFrame.bottom - visibleFrame.top);
    }

    public void updateKeyboardState() {
        // The check is posted so it runs after the current layout pass, once the new window frame
        // is in place.
        post(new Runnable() {
            @Override
            public void run() {
                int keyboardHeight = getKeyboardHeight();

                int minKeyboardHeightPx = QuizUtils.dpToPxScaled(32.0F, getContext());

                // Heights at or below the dp value converted by dpToPxScaled count as hidden.
                boolean keyboardShown = keyboardHeight > minKeyboardHeightPx;

                boolean keyboardHeightChanged = false;

                // The stored height changes only while the keyboard is shown, so it keeps the last
                // shown height after the keyboard closes.
                if (keyboardShown && keyboardHeight != FrameLayoutKeyboardNotifer.this.keyboardHeight) {
                    keyboardHeightChanged = true;
                    FrameLayoutKeyboardNotifer.this.keyboardHeight = keyboardHeight;
                }

                // The listener is called when visibility flips, or again as "shown" when the
                // height changes while open; state still updates with no listener set.
                if (FrameLayoutKeyboardNotifer.this.keyboardShown != keyboardShown || keyboardHeightChanged) {
                    FrameLayoutKeyboardNotifer.this.keyboardShown = keyboardShown;

                    if (keyboardShown)
                        notifyKeyboardShown();
                    else
                        notifyKeyboardHidden();
                }
            }
        });
    }

    public void notifyKeyboardShown() {
        if (listener != null) {
            // The saved value is the field, so calling this directly saves the last height found
            // by updateKeyboardState.
            KeyboardUtils.saveKeyboardHeight(keyboardHeight, listener.getScreenOrientation());
            listener.onKeyboardShown();
        }
    }

    public void notifyKeyboardHidden() {
        if (listener != null) {
            listener.onKeyboardHidden();
        }
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }
}
