/*
 * Collects visibility flags for friends, spectators, network and server problems, plus the error
 * text, and turns them into progress and error calls on a SeeViewContract. Callers set the flags
 * and the error, call resolveLayout to derive the empty and error states, then call applyLayout to
 * push them to the view. All states persist between calls.
 */
package com.vk.quiz.fragments.see;

import com.vk.quiz.widgets.error.ErrorContract;

public class SeeViewStateController {
    private SeeContract.SeeViewContract view;

    private VisibilityState friendsState = VisibilityState.HIDE;
    private VisibilityState spectatorsState = VisibilityState.HIDE;
    private VisibilityState networkState = VisibilityState.HIDE;
    private VisibilityState serverState = VisibilityState.HIDE;
    private VisibilityState emptyState = VisibilityState.HIDE;
    private VisibilityState errorState = VisibilityState.HIDE;

    private String errorTitle = null;
    private String errorMessage = null;
    /**
     * Passed unchanged to showError; it keeps the value from the last setError until that is
     * called again.
     */
    private ErrorContract.RetryListener errorType = null;

    public void setView(SeeContract.SeeViewContract view) {
        this.view = view;
    }

    public void setFriendsState(VisibilityState friendsState) {
        this.friendsState = friendsState;
    }

    public void setSpectatorsState(VisibilityState spectatorsState) {
        this.spectatorsState = spectatorsState;
    }

    public void setNetworkState(VisibilityState networkState) {
        this.networkState = networkState;
    }

    public void setServerState(VisibilityState serverState) {
        this.serverState = serverState;
    }

    public void setError(String errorTitle, String errorMessage, ErrorContract.RetryListener errorType) {
        this.errorTitle = errorTitle;
        this.errorMessage = errorMessage;
        this.errorType = errorType;
    }

    /**
     * Network or server problems take priority: with networkState SHOW and friendsState SHOW, the
     * error is shown and the empty state hidden. A shown friends or spectators flag produces the
     * empty state only when both problem flags are hidden.
     */
    public void resolveLayout() {
        if (networkState == VisibilityState.SHOW || serverState == VisibilityState.SHOW) {
            emptyState = VisibilityState.HIDE;
            errorState = VisibilityState.SHOW;
        } else if (friendsState == VisibilityState.SHOW || spectatorsState == VisibilityState.SHOW) {
            emptyState = VisibilityState.SHOW;
            errorState = VisibilityState.HIDE;
        } else {
            emptyState = VisibilityState.HIDE;
            errorState = VisibilityState.HIDE;
        }
    }

    /**
     * Does nothing without a view. Run resolveLayout first, or the previous empty and error states
     * are applied. Each call either shows or hides the progress.
     */
    public void applyLayout() {
        if (view != null) {
            if (emptyState == VisibilityState.SHOW) {
                view.showProgress();
            } else {
                view.hideProgress();
            }

            if (errorState == VisibilityState.SHOW) {
                view.showError(errorTitle, errorMessage, errorType);
            } else {
                view.hideError();
            }
        }
    }

    public enum VisibilityState {
        HIDE,
        SHOW
    }
}
