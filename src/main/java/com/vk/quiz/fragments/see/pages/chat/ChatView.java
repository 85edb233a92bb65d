/*
 * Hosts the live chat list in a fragment. It sets the list's height and bottom padding, shows a
 * fading "new comments" label when the user has scrolled away from the newest rows, and places a
 * timed promo block above the chat. A presenter is attached from outside or created in
 * onViewCreated from the chat key and read-only flag set beforehand, and it hands back the adapter
 * through setAdapter. Scroll listeners keep userScrolledUp current. scrollToLast uses that flag to
 * either jump to the end or reveal the label instead. Lifecycle callbacks are forwarded to the
 * presenter, whose state is saved into the instance Bundle and passed back into the presenter
 * constructor.
 */
package com.vk.quiz.fragments.see.pages.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.fragments.see.pages.chat.elements.CommentChat;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverIngamePromoBlock;

import kit.KitFragment;
import models.PromoAction;
import models.viewstates.StateController;

public class ChatView extends KitFragment implements ChatContract.Screen {

    public static String TAG = "CHAT_VIEW";

    private RecyclerView chatRecycler;
    private LinearLayoutManager layoutManager;

    /**
     * Set by any non-idle scroll state and cleared only when the list settles with its last row
     * fully visible or the user asks for the latest rows; while true, new rows show the label
     * instead of moving the list.
     */
    private boolean userScrolledUp = false;
    /**
     * Set and cleared within a single scrollToLast call, so it only stops nested calls made while
     * that method is still running.
     */
    private boolean scrollInProgress;
    private ChatAdapter adapter;

    private CleverIngamePromoBlock promoBlock;
    private TextView newCommentsView;
    /**
     * True after setChatHeight has applied an explicit height and false after resetChatHeight has
     * derived one from the screen, which decides how the promo paths restore the size.
     */
    private boolean heightFixed;
    /**
     * The last explicit height from setChatHeight; showPromo puts this value back after shrinking
     * so hidePromo can reapply it.
     */
    private int chatHeight = 0;
    private Handler handler;
    private Runnable pendingRunnable;
    private Runnable promoHideRunnable;
    private ChatContract.Presenter presenter;

    /**
     * Read only when onViewCreated constructs the presenter, so setChatInfo has to be called
     * before the view is created to take effect.
     */
    private String chatKey;
    private boolean isReadOnly;

    @Override
    public void setPresenter(ChatContract.Presenter presenter) {
        attachPresenter(presenter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DebugLog.info(getClass().getName(), "");
    }

    @Override
    public boolean supportsBackPress() {
        return false;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat, null, false);
        chatRecycler = (RecyclerView) v.findViewById(R.id.chatRecycle);
        newCommentsView = (TextView) v.findViewById(R.id.chatNewComments);
        // With stack-from-end the rows are anchored to the bottom, so a short chat sits against
        // the lower edge like a message feed.
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        layoutManager.setStackFromEnd(true);
        chatRecycler.setLayoutManager(layoutManager);
        // Timers posted here run on the main thread, where the promo views may be touched;
        // onDestroy drops it after removing its callbacks.
        handler = new Handler(Looper.getMainLooper());
        promoBlock = (CleverIngamePromoBlock) v.findViewById(R.id.promo_block);
        chatHeight = getResources().getDimensionPixelSize(R.dimen.chat_view_min_size);
        return v;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DebugLog.info(getClass().getName(), "");

        // The initial height comes from the screen-derived size, not the min-size dimension loaded
        // in createContentView.
        resetChatHeight();

        newCommentsView.setVisibility(View.GONE);
        newCommentsView.setAlpha(0f);

        newCommentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToLatest();
            }
        });

        chatRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the list's bottom edge moves up, the newest rows could be pushed out of
                // view, so the list jumps back to them.
                if (bottom < oldBottom) {
                    scrollToLatest();
                }
            }
        });

        chatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Both positions are "completely visible" ones, so a last row that is only partly
                // shown still counts as scrolled away.
                int last = layoutManager.findLastCompletelyVisibleItemPosition();
                int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                int count = chatRecycler.getAdapter().getItemCount();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    DebugLog.info(getClass().getName(), "oeepnx SCROLL_STATE_IDLE last=" + last + " first=" + first + " count=" + count);
                    // Example: with 30 rows, settling with row 29 fully visible hides the label
                    // and re-enables auto-follow, while settling with row 25 last keeps new rows
                    // from moving the list.
                    if (last == count - 1) {
                        setNewCommentsVisible(false);
                        userScrolledUp = false; // tail moved to bottom
                    } else {
                        userScrolledUp = true; // tail is far away from bottom
                    }
                } else {
                    // Dragging and settling, including settling from a programmatic smooth scroll,
                    // mark the list as scrolled up until the idle check above recomputes the flag.
                    userScrolledUp = true;
                }
            }
        });

        chatRecycler.getItemAnimator()
                .isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                    @Override
                    public void onAnimationsFinished() {

                    }
                });
        chatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

        });
        // A presenter attached earlier through setPresenter is kept; otherwise one is built here
        // with the saved Bundle so it can restore its state, and it is resumed right away.
        if (presenter == null) {
            presenter = new ChatPresenter(this, chatKey, isReadOnly, savedInstanceState);
        }
        presenter.onResume();
    }

    /**
     * The flag is cleared before scrolling because scrollToLast would otherwise only reveal the
     * label again.
     */
    private void scrollToLatest() {
        setNewCommentsVisible(false);
        userScrolledUp = false;
        scrollToLast(true);
    }

    private void setNewCommentsVisible(boolean visible) {
        if (visible) {
            newCommentsView.clearAnimation();
            newCommentsView.setVisibility(View.VISIBLE);
            // The listener is cleared because the animator is reused; a hide listener still set
            // from an earlier fade-out would otherwise set the label to GONE once this fade-in
            // ended.
            newCommentsView.animate().setListener(null).alpha(1f).setDuration(300).start();
        } else {
            newCommentsView.clearAnimation();
            newCommentsView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The view goes GONE only after the 300 ms fade, and the follow-up
                            // animation removes the listener so it does not fire on later
                            // animations.
                            newCommentsView.setVisibility(View.GONE);
                            newCommentsView.animate().translationY(0f).setListener(null).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.info(getClass().getName(), "rgand ");
        // A configuration change alters the available height, so the list jumps to the newest rows
        // and the height is derived again from the screen.
        scrollToLatest();
        resetChatHeight();
    }

    public void restoreChatHeight() {
        setChatHeight(chatHeight);
    }

    /**
     * Does nothing unless the fragment is added, since it reads resources and layout params. It
     * records the height for later restores, pins the list to the bottom of its FrameLayout, and
     * adds bottom padding with clipping off so rows scroll through the padded strip instead of
     * stopping above it.
     */
    public void setChatHeight(final int h) {
        if (isAdded()) {
            chatHeight = h;
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) chatRecycler.getLayoutParams();
            layoutParams.height = h;
            layoutParams.gravity = Gravity.BOTTOM;
            chatRecycler.setLayoutParams(layoutParams);
            QuizUtils.dpToPx(56.0F);
            chatRecycler.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.chat_view_bottom_padding));
            chatRecycler.setClipToPadding(false);
            heightFixed = true;
        }
    }

    /**
     * Fades the promo in and replaces any pending auto-hide with a new one after the promo's
     * duration in seconds, for example 5 giving 5000 ms. A fixed-height chat shrinks to the
     * minimum size. Otherwise the height is derived again, and because the promo is now visible it
     * is halved, for example 800 px becoming 400.
     */
    public void showPromo(PromoAction promoAction) {
        promoBlock.setData(promoAction);
        promoBlock.setVisibility(View.VISIBLE);
        promoBlock.setAlpha(0f);
        promoBlock.animate()
                .alpha(1f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        promoBlock.setAlpha(1f);
                    }
                })
                .start();

        if (promoHideRunnable != null) {
            handler.removeCallbacks(promoHideRunnable);
        }
        promoHideRunnable = new Runnable() {
            @Override
            public void run() {
                hidePromo();
            }
        };
        handler.postDelayed(promoHideRunnable, promoAction.getDuration() * 1000);
        if (heightFixed) {
            // setChatHeight also stores this size in chatHeight, so the earlier value is put back
            // for the hide path to reapply.
            int storedHeight = chatHeight;
            setChatHeight(getResources().getDimensionPixelSize(R.dimen.chat_view_min_size));
            chatHeight = storedHeight;
        } else {
            resetChatHeight();
        }
    }

    /**
     * The pending auto-hide is cancelled so a manual hide is not followed by a second run. The
     * height is restored only after the fade ends, once the block is GONE, so resetChatHeight sees
     * it hidden and uses the full height.
     */
    public void hidePromo() {

        if (promoHideRunnable != null && handler != null) {
            handler.removeCallbacks(promoHideRunnable);
            promoHideRunnable = null;
        }

        promoBlock.animate()
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        promoBlock.setVisibility(View.GONE);
                        if (heightFixed) {
                            setChatHeight(chatHeight);
                        } else {
                            resetChatHeight();
                        }
                    }
                })
                .start();
    }

    /**
     * Derives the height from QuizUtils.getChatViewHeight and divides it by 2 while the promo is
     * visible and by 1 otherwise, applies a 54 dp bottom padding, and clears heightFixed so later
     * promo changes recompute rather than restore.
     */
    public void resetChatHeight() {
        if (isAdded()) {
            int chatViewHeight = QuizUtils.getChatViewHeight(getActivity());
            int divider = promoBlock.getVisibility() == View.VISIBLE ? 2 : 1;
            int h = chatViewHeight / divider;

            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) chatRecycler.getLayoutParams();

            layoutParams.height = h;
            chatRecycler.setLayoutParams(layoutParams);
            chatRecycler.setPadding(0, 0, 0, QuizUtils.dpToPx(54.0F));
            chatRecycler.setClipToPadding(false);
            heightFixed = false;
        }
    }

    @Override
    public void setAdapter(ChatAdapter adapter) {
        this.adapter = adapter;
        // handle click on comments list
        final TouchGestureListener touchGestureListener = new TouchGestureListener();
        final GestureDetector gestureDetector = new GestureDetector(getContext(), touchGestureListener);
        chatRecycler.setAdapter(adapter);
        // The adapter is set before the touch listener is installed, and a full refresh follows so
        // rows already held by the adapter are laid out at once.
        chatRecycler.getAdapter().notifyDataSetChanged();
        chatRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only when the detector reports the event as handled does the chat mode flip and
                // the list jump to its end; unhandled events return false so the RecyclerView
                // still scrolls.
                if (gestureDetector.onTouchEvent(event)) {
                    if (ChatView.this.adapter != null) {
                        ChatView.this.adapter.toggleChatMode();
                    }
                    scrollToLast(true);
                    return true;
                }
                return false;
            }
        });

    }

    public void setChatMode(int mode) {
        if (adapter != null) {
            adapter.setChatMode(mode);
        }
    }

    /**
     * Must be called before onViewCreated, because the values are only read when the presenter is
     * constructed there.
     */
    public void setChatInfo(String chatKey, boolean isReadOnly) {
        this.chatKey = chatKey;
        this.isReadOnly = isReadOnly;
    }

    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }

    /**
     * Immediate mode jumps to the last row unless the user has scrolled up, in which case the
     * label appears instead. Non-immediate mode smooth-scrolls when there are one or two rows, and
     * otherwise jumps only if the viewport already reaches the last two rows. Example: 20 rows, 4
     * visible from row 15 gives 19 > 18 and jumps; starting at row 10 gives 14 and leaves the list
     * in place.
     */
    @Override
    public void scrollToLast(boolean immediate) {
        if (scrollInProgress) {
            return;
        }
        if (chatRecycler == null) {
            return;
        }
        if (chatRecycler.getAdapter() == null) {
            return;
        }

        scrollInProgress = true;
        if (immediate) {
            if (userScrolledUp) {
                setNewCommentsVisible(true);
            } else {
                chatRecycler.scrollToPosition(chatRecycler.getAdapter().getItemCount() - 1);
                // The jump is repeated 100 ms later, after checking that the list and its adapter
                // still exist and have rows, so rows laid out in the meantime are reached too.
                chatRecycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (chatRecycler == null) {
                            return;
                        }
                        if (chatRecycler.getAdapter() == null) {
                            return;
                        }
                        if (chatRecycler.getAdapter().getItemCount() > 0) {
                            chatRecycler.scrollToPosition(chatRecycler.getAdapter().getItemCount() - 1);
                        }
                    }
                }, 100);
            }
        } else {
            int visible = layoutManager.getChildCount();
            int total = layoutManager.getItemCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            if (total < 3 && total > 0) {
                chatRecycler.smoothScrollToPosition(chatRecycler.getAdapter().getItemCount() - 1);
            } else if ((firstVisibleItem + visible) > (total - 2)) {
                DebugLog.info(getClass().getName(), "scrollToLast scrollToPosition");
                chatRecycler.scrollToPosition(chatRecycler.getAdapter().getItemCount() - 1);
            }
        }
        scrollInProgress = false;
    }

    public ChatContract.Presenter getPresenter() {
        return presenter;
    }

    public void attachPresenter(ChatContract.Presenter presenter) {
        DebugLog.info(getClass().getName(), "");
        this.presenter = presenter;
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.info(getClass().getName(), "");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
        DebugLog.info(getClass().getName(), "lllehhem chatView onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Menus are closed before the presenter pauses, while the visible holders can still be
        // looked up.
        releaseVisibleComments();
        if (presenter != null) {
            presenter.onPause();
        }
        DebugLog.info(getClass().getName(), "lllehhem chatView onPause");
    }

    private void releaseVisibleComments() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        for (int i = first; i <= last; i++) {
            // A position inside the visible range can still have no bound holder, so the null
            // check skips it.
            RecyclerView.ViewHolder holder = chatRecycler.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.itemView != null && holder.itemView instanceof CommentChat) {
                ((CommentChat) holder.itemView).dismissMenu();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLog.info(getClass().getName(), "");
        if (presenter != null) {
            // The presenter's state goes into the Bundle before super runs; onViewCreated later
            // passes the same Bundle to a newly built presenter.
            StateController.save(outState, presenter.getState());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        DebugLog.info(getClass().getName(), "");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.info(getClass().getName(), "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugLog.info(getClass().getName(), "lllehhem chatView onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.info(getClass().getName(), "lllehhem chatView onDestroy");
        if (presenter != null) {
            presenter.release();
        }
        // Pending callbacks are removed before the handler is dropped, so the promo timer cannot
        // fire on a destroyed fragment; hidePromo checks for a null handler after this point.
        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
            if (promoHideRunnable != null) {
                handler.removeCallbacks(promoHideRunnable);
            }
            handler = null;
            pendingRunnable = null;
            promoHideRunnable = null;
        }
        DebugLog.info(getClass().getName(), "");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DebugLog.info(getClass().getName(), "");
    }

    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * An IndexOutOfBoundsException thrown during layout is logged and swallowed, so it does
         * not propagate out of the layout pass.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                DebugLog.error("Error", "IndexOutOfBoundsException in RecyclerView happens");
            }
        }
    }
}
