/*
 * Shows a view at the bottom of an activity's content frame, slides it up, keeps it for hideDelay,
 * then slides it away. Notificators are queued so they appear one after another. The static
 * pendingDelay holds how long already-queued notificators stay busy: show waits that long and adds
 * its own lifetime, while a ticker posted every 100 ms counts it down. Subclasses set view before
 * calling show, and get onShown once the entry animation ends.
 */
package com.vk.quiz.widgets.notificators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.vk.quiz.helpers.QuizUtils;

public abstract class BaseNotificator {
    protected int hideDelay = 3000;
    protected int showDuration = 500;
    protected int hideDuration = 300;
    protected int showDelay = 500;
    protected Context context;
    protected View view;
    private ViewGroup container;
    private int viewHeight;
    private int hiddenOffset;
    private Runnable hideRunnable;
    private Handler mainHandler;
    protected static long lastTickTime;
    protected static int pendingDelay;
    protected static Handler tickHandler;
    protected static Runnable ticker;

    public BaseNotificator(Context context) {
        this.context = context;
        this.container = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        mainHandler = new Handler(Looper.getMainLooper());
        hiddenOffset = QuizUtils.dpToPx(140);
    }

    static void scheduleTick() {
        lastTickTime = SystemClock.uptimeMillis();
        tickHandler.postAtTime(ticker, SystemClock.uptimeMillis() + 100);
    }

    // Counts down the delay queued by notificators that are still waiting or on screen.
    private static synchronized void tick() {
        // Subtracts the real time since the last tick rather than a fixed 100 ms, so late posts
        // still count down correctly. At zero it clears ticker, so the next startTicker begins a
        // new countdown.
        long diff = SystemClock.uptimeMillis() - lastTickTime;
        pendingDelay -= diff;
        if (pendingDelay > 0) {
            scheduleTick();
        } else {
            pendingDelay = 0;
            ticker = null;
        }
    }

    private static synchronized void startTicker() {
        if (tickHandler == null) {
            // Created on the calling thread's looper; startTicker is only reached from the
            // main-looper runnable in show, so scheduleHide's posts also land there.
            tickHandler = new Handler();
        }
        if (ticker == null) {
            ticker = new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            };
            scheduleTick();
        }
    }

    protected void show() {
        view.setAlpha(0);
        container.addView(view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.bottomMargin = (int) QuizUtils.getDefaultScale(view.getContext());
        view.setLayoutParams(params);

        // With default timings the first show waits 500 ms and raises pendingDelay to 4300. A
        // second show right after it waits 500 + 4300 = 4800 ms, so it enters as the first one
        // leaves.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTicker();
                // Height is read only after the delay has let layout run, and is reused as the
                // slide-out distance.
                viewHeight = view.getHeight();
                view.setTranslationY(hiddenOffset);
                view.animate().translationY(0).alpha(1)
                    .setInterpolator(new OvershootInterpolator(2))
                    .setDuration(showDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            onShown();
                            scheduleHide();
                            super.onAnimationEnd(animation);
                        }
                    }).start();
            }
        }, showDelay + pendingDelay);

        pendingDelay += showDelay + showDuration + hideDuration + hideDelay;

    }

    private void scheduleHide() {
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.animate().alpha(0).translationY(viewHeight)
                        .setInterpolator(new AccelerateInterpolator())
                        .setDuration(hideDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (container != null && view != null) {
                                    container.removeView(view);
                                }
                                // Clearing container makes a second run of the hide, such as
                                // dismiss after the timed hide, skip the remove.
                                container = null;
                                super.onAnimationEnd(animation);
                            }
                        }).start();
                }
            }
        };
        tickHandler.postDelayed(hideRunnable, hideDelay);
    }

    public void dismiss() {
        // Cancels the timed hide and runs it at once; before the entry animation ends hideRunnable
        // is null, so nothing happens.
        if (hideRunnable != null) {
            tickHandler.removeCallbacks(hideRunnable);
            hideRunnable.run();
        }
    }

    protected abstract void onShown();
}
