/*
 * Base class for the quiz main screen's row views. The adapter calls setData to hand over a
 * QuizItem, then update to draw it, and onDetach when the row is released. It also stores the
 * row's view type and the adapter's click listener, which subclasses use to report actions.
 * Subclasses log analytics through logEvent.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.widget.FrameLayout;

import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.fragments.quizmain.QuizMainAdapter;
import com.vk.quiz.helpers.CoinActionTracker;
import com.vk.quiz.helpers.QuizUtils;

/**
 * Subclasses read the shared listener field and hand it getViewType(), so the adapter can tell
 * which row sent an action.
 */
public abstract class BaseItemView extends FrameLayout {
    /**
     * Returned by getViewType() and passed to listener.onItemAction, so the adapter knows which
     * kind of row sent the action.
     */
    private int viewType;
    protected QuizMainAdapter.ItemClickListener listener;
    protected AdapterListener adapterListener;

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    /**
     * Each row fills the parent's width and wraps its content height.
     */
    public BaseItemView(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Adds 8 dp of horizontal padding to every row by default; CountersView resets it to zero.
        int padding = QuizUtils.dpToPx(8);
        setPadding(padding, 0, padding, 0);
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setListener(QuizMainAdapter.ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the item's payload; nothing is drawn until update() runs.
     */
    public abstract void setData(QuizItem data);
    public abstract void update();

    /**
     * Does nothing by default; GameInfoView overrides it to stop its timer and unregister from the
     * event dispatcher.
     */
    public void onDetach() {
    }

    /**
     * Forwards the action name and rate to the shared CoinActionTracker instance.
     */
    protected void logEvent(String action, int rate){
        CoinActionTracker.getInstance().trackAction(action, rate);
    }

    public interface AdapterListener {

    }
}
