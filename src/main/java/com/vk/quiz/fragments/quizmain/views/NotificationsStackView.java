/*
 * Shows battle invites as a stack of up to three cards, where the front card can be swiped
 * sideways to dismiss it and its accept button can be tapped. Models wait in the notifications
 * queue, and refreshStack and each dismissal take them from the front of it to build Notification
 * cards. Each new card goes beneath the ones already shown, so the last child is always the front
 * card. Touches feed a PanGestureDetector whose onPan moves the front card and restyles the one
 * behind it, and on release animateDismiss either springs the cards back or throws the front card
 * away. Results go out through StackListener.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.PanGestureDetector;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverRecyclerView;
import com.vk.quiz.widgets.CleverViewPager;

import java.util.ArrayList;
import java.util.List;

import app.storage.SharedStore;

import core.AppUiKt;

import kit.KitTextView;

import models.UserModel;
import models.battle.BattleGameModel;
import models.battle.BattleTopicModel;

import ui.notifications.view.NotificationView;

public class NotificationsStackView extends FrameLayout implements PanGestureDetector.PanListener {

    /**
     * Matches the card's natural height: a 32dp avatar plus its 14dp top and bottom margins makes
     * 60dp.
     */
    public static final int notificationHeight = QuizUtils.dpToPx(60.0f);
    public static final int stackTopPadding = QuizUtils.dpToPx(0.0f);
    /**
     * Resting downward offsets for the second and third cards, which make the cards behind peek
     * out under the front one.
     */
    private static final float centerOffset = QuizUtils.dpToPx(7.0f);
    private static final float lastOffset = QuizUtils.dpToPx(3.0f);
    /**
     * Queue of models not yet turned into cards; building a card removes its model from this list.
     */
    private final List<BattleGameModel> notifications = new ArrayList<>();
    private PanGestureDetector swipeHelper;
    private int touchSlop;
    float downX = 0;
    float downY = 0;
    private StackListener listener;

    public void setNotificationsStackListener(StackListener listener) {
        this.listener = listener;
    }

    /**
     * Only the queued models are searched and only the first match is removed; the views are then
     * rebuilt from what remains in the queue.
     */
    public void removeNotificationById(final long id) {
        for (BattleGameModel m : notifications) {
            if (m.getId() == id) {
                notifications.remove(m);
                break;
            }
        }
        refreshStack();
        if (listener != null) {
            listener.onStackChanged();
        }
    }

    /**
     * One card: avatar, two-line invite text and an accept button, read from SharedStore by the
     * model's topic and sender ids.
     */
    static private class Notification extends LinearLayout {
        private final StackListener listener;
        private final BattleGameModel model;
        private final CleverImage avatar;
        private final KitTextView titleView;
        private final CleverButton acceptButton;

        public Notification(final Context context, final BattleGameModel notification, final StackListener listener) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            BattleTopicModel topic = SharedStore.Companion.getInstance().getBattleTopic(notification.getTopic_id());
            UserModel user = SharedStore.Companion.getInstance().getUser(
                    notification.getFrom_id()
            );
            this.listener = listener;
            this.model = notification;
            setPadding(AppUiKt.toDp(14.0f), 0, AppUiKt.toDp(14.0f), 0);
            setBackgroundResource(R.drawable.notification_background);

            avatar = new CleverImage(context);
            avatar.applyCircleStyle();
            avatar.loadAvatar(
                    user.getPhotoSmall()
            );
            LinearLayout.LayoutParams p = new LayoutParams(
                    AppUiKt.toDp(32.0f),
                    AppUiKt.toDp(32.0f)
            );
            p.setMargins(
                    0,
                    AppUiKt.toDp(14.0f),
                    0,
                    AppUiKt.toDp(14.0f)
            );
            addView(avatar, p);

            titleView = new KitTextView(context);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextSize(14);
            titleView.setMaxLines(2);
            titleView.setTextColor(Color.parseColor("#B3ffffff"));
            titleView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
            titleView.setPadding(QuizUtils.dpToPx(10.0f), 0, QuizUtils.dpToPx(10.0f), 0);
            NotificationView.Companion.setInviteText(
                    titleView,
                    UserModel.CREATOR.combineNameShort(user),
                    topic.getName(),
                    topic.getEmojiURL()
            );
            // Weight 1 lets the title take all width left between the avatar and the wrap-content
            // button.
            addView(titleView, new LayoutParams(-1, -1, 1.0f));

            acceptButton = new CleverButton(context);
            acceptButton.setFill(CleverButton.Fill.Transparent);
            acceptButton.setText(R.string.accept);
            addView(acceptButton, new LayoutParams(LayoutParams.WRAP_CONTENT, QuizUtils.dpToPx(34.0f)));
        }

        /**
         * Pan deltas are added to the current translation, so the card follows the finger
         * cumulatively.
         */
        void shiftTranslationX(float diff) {
            super.setTranslationX(super.getTranslationX() + diff);
        }

        /**
         * ObjectAnimator finds this setter by reflection through the "scale" property name, so it
         * must keep its name; input is clamped to 0..1 and applied to both axes.
         */
        @Keep
        public void setScale(float scale) {
            float s = Math.min(1, Math.max(0, scale));
            if (s == super.getScaleX()) return;
            super.setScaleX(s);
            super.setScaleY(s);
        }

        /**
         * Clamping lets onPan pass raw sums such as 0.7 + 0.5 without going past full opacity.
         */
        @Override
        @Keep
        public void setAlpha(float value) {
            float v = Math.min(1, Math.max(0, value));
            if (v == super.getAlpha()) return;
            super.setAlpha(v);
        }
    }

    /**
     * @return Is the last cell of the stack, that is not visible for user
     */
    private Notification getLastCell() {
        // Index count-3 is the third card from the front; it only exists when at least three
        // children are present.
        final int count = getChildCount();
        if (2 >= count) return null;
        return (Notification) getChildAt(getChildCount() - 3);
    }

    /**
     * @return Is the center cell of the stack
     */
    private Notification getCenterCell() {
        // The second child from the end sits directly behind the front card.
        final int count = getChildCount();
        if (1 >= count) return null;
        return (Notification) getChildAt(getChildCount() - 2);
    }

    /**
     * @return Is the first cell of the stack, that is upper, which is on the {@link NotificationsStackView} top
     */
    private Notification getFirstCell() {
        final int count = getChildCount();
        if (count == 0) return null;
        return (Notification) getChildAt(getChildCount() - 1);
    }

    /**
     * Walks up the view tree to the nearest pager and recycler view, so a horizontal drag on the
     * card isn't taken over by them.
     */
    private void setParentScrollLocked(boolean locked) {
        CleverViewPager pager = findPager(this);
        if (pager != null) {
            if (locked) {
                pager.lockSwipe();
            } else {
                pager.unlockSwipe();
            }
        }
        CleverRecyclerView rv = findRecyclerView(this);
        if (rv != null) {
            if (locked) {
                rv.freezeLayout();
            } else {
                rv.unfreezeLayout();
            }
        }
    }

    public NotificationsStackView(Context context) {
        super(context);
        init();
    }

    public NotificationsStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationsStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Cards are shifted down by translationY, so drawing must not be cut at the padding edge.
        setClipToPadding(false);
        swipeHelper = new PanGestureDetector(this);
        setPadding(
                getPaddingLeft(),
                stackTopPadding,
                getPaddingRight(),
                getPaddingBottom()
        );
    }

    /**
     * Always returns true, so this view keeps the whole gesture once it gets the DOWN event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (listener != null) listener.onTouch(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setParentScrollLocked(true);
                downX = e.getX();
                downY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Runs on every release, taps included; a tap barely moves the card, so the stack
                // just springs back.
                animateDismiss();
                setParentScrollLocked(false);
                // A tap is a release within touchSlop of the DOWN point on both axes, e.g. slop
                // 16px and a move of 5px by 3px.
                if (Math.abs(downX - e.getX()) < touchSlop && Math.abs(downY - e.getY()) < touchSlop) {
                    final View cell = getChildAt(getChildCount() - 1);
                    if (cell instanceof Notification) {
                        final Notification notification = (Notification) cell;
                        // Button bounds are relative to the card, so the x range is widened by the
                        // stack's padding; y needs no shift because the top padding is 0.
                        if (e.getX() > notification.acceptButton.getLeft() + getPaddingLeft()
                                && e.getX() < notification.acceptButton.getRight() + getPaddingRight()
                                && e.getY() > notification.acceptButton.getTop()
                                && e.getY() < notification.acceptButton.getBottom()
                                ) {
                            if (listener != null) listener.onNotificationClicked(notification.model);
                            // Returning here keeps the tap from reaching the pan detector.
                            return true;
                        }
                    }
                }
                break;
        }
        // Exceptions from the detector are swallowed, so a failed pan never breaks touch handling.
        try {
            swipeHelper.handleTouch(e);
        } catch (Throwable ignored) {

        }
        return true;
    }

    private CleverViewPager findPager(ViewGroup viewGroup) {
        ViewParent p = viewGroup.getParent();
        if (p instanceof CleverViewPager) {
            return (CleverViewPager) p;
        }
        if (p instanceof ViewGroup) {
            return findPager((ViewGroup) p);
        }
        return null;
    }

    private CleverRecyclerView findRecyclerView(ViewGroup viewGroup) {
        ViewParent p = viewGroup.getParent();
        if (p instanceof CleverRecyclerView) {
            return (CleverRecyclerView) p;
        }
        if (p instanceof ViewGroup) {
            return findRecyclerView((ViewGroup) p);
        }
        return null;
    }

    @Override
    public void onPan(float dX, float dY) {
        final Notification first = getFirstCell();
        if (first == null) return;
        first.shiftTranslationX(dX);
        // Fraction of the width the front card has travelled, e.g. 270px of 1080px gives 0.25.
        final float dXFraction = Math.abs(first.getTranslationX()) / (float) getMeasuredWidth();

        first.setAlpha(1 - dXFraction);

        // rearranging next notifications while dragging first

        final Notification center = getCenterCell();
        if (center == null) return;
        // With fraction 0.25 the center card rises from 7dp to 3.5dp, gets alpha 0.95 and scale
        // 1.035, which is clamped to 1; it reaches 0dp at half width. The last card is not moved
        // while dragging.
        center.setTranslationY(Math.max(0, centerOffset - dXFraction * 2 * centerOffset));
        center.setAlpha(0.7f + dXFraction);
        center.setScale(0.91f + dXFraction / 2);
    }

    /**
     * Asks for another frame on every draw, so drawing keeps going on each animation frame.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        postInvalidateOnAnimation();
    }

    public void addNotifications(List<BattleGameModel> notifications) {
        this.notifications.addAll(notifications);
        refreshStack();
    }

    /**
     * The queue is cleared first, then the new models are added and the stack is rebuilt.
     */
    public void setNotifications(List<BattleGameModel> notifications) {
        this.notifications.clear();
        addNotifications(notifications);
    }

    /**
     * All card views are dropped before rebuilding, so shown cards whose models are no longer
     * queued disappear.
     */
    public void refreshStack() {
        removeAllViews();
        if (notifications.size() == 0) return;
        // moves up to three queued notifications from the front of the queue into the stack
        final int count = Math.min(notifications.size(), 3);
        for (int i = 0; i < count; i++) {
            addNotification(notifications.remove(0));
        }

    }

    public void addNotification(BattleGameModel battleModel) {
        final Notification n = new Notification(
                getContext(),
                battleModel,
                listener
        );
        final LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                notificationHeight,
                Gravity.TOP
        );
        // The style depends on how many cards are already shown: none gives the plain front card,
        // one gives the center look, two gives the hidden last look, and more gives no change.
        switch (getChildCount()) {
            case 1:
                n.setScale(0.91f);
                n.setAlpha(0.7f);
                n.setTranslationY(centerOffset);
                break;
            case 2:
                n.setScale(0.86f);
                n.setAlpha(0.0f);
                n.setTranslationY(lastOffset);
                break;
        }


        // Index 0 draws beneath the existing cards, keeping the first-added card in front.
        addView(
                n,
                0,
                lp
        );
    }

    private void animateDismiss() {
        final Notification first = getFirstCell();
        if (first == null) return;
        final int translationAbs = (int) Math.abs(first.getTranslationX());
        // Integer division sets the threshold, e.g. width 1080 gives 180px, so a 200px drag
        // dismisses and a 150px drag springs back.
        final boolean restored = (getMeasuredWidth() / 6) > translationAbs;
        final int targetTranslationX;
        if (restored) {
            targetTranslationX = 0;
        } else {
            if (first.getTranslationX() > 0) {
                targetTranslationX = getMeasuredWidth();
            } else {
                targetTranslationX = -getMeasuredWidth();
            }
        }

        final ArrayList<Animator> animators = new ArrayList<>();
        // A dismissed card flies a full width off in the direction it was dragged and fades out,
        // while a restored card returns to 0 at full opacity.
        animators.add(ObjectAnimator.ofFloat(first, "translationX", targetTranslationX));
        animators.add(ObjectAnimator.ofFloat(first, "alpha", targetTranslationX == 0 ? 1.0f : 0.0f));

        final Notification center = getCenterCell();
        if (center != null) {
            // On dismissal each card moves up one slot, center to front values and last to center
            // values; otherwise they go back to their resting values.
            animators.add(ObjectAnimator.ofFloat(center, "translationY", restored ? centerOffset : 0));
            animators.add(ObjectAnimator.ofFloat(center, "alpha", restored ? 0.7f : 1f));
            animators.add(ObjectAnimator.ofFloat(center, "scale", restored ? 0.91f : 1f));
        }

        final Notification last = getLastCell();
        if (last != null) {
            animators.add(ObjectAnimator.ofFloat(last, "translationY", restored ? lastOffset : centerOffset));
            animators.add(ObjectAnimator.ofFloat(last, "alpha", restored ? 0.0f : 0.7f));
            animators.add(ObjectAnimator.ofFloat(last, "scale", restored ? 0.86f : 0.91f));
        }

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(220);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!restored) {
                    // Reads the front cell when the animation ends and reports its model before
                    // the next queued card is inserted at the bottom.
                    final BattleGameModel model = getFirstModel();
                    if (listener != null) listener.onNotificationDismissed(model);
                    if (notifications.size() == 0) {
                        return;
                    }
                    addNotification(notifications.remove(0));
                }
            }
        });
        animatorSet.start();
    }

    private BattleGameModel getFirstModel() {
        final Notification first = getFirstCell();
        if (first == null) return null;
        return first.model;
    }


    /**
     * The host gets raw touches, dismissed and accepted models, and a signal after removal by id.
     */
    public interface StackListener {

        void onTouch(MotionEvent e);

        void onNotificationDismissed(BattleGameModel notification);

        void onNotificationClicked(BattleGameModel notification);

        void onStackChanged();

    }

}
