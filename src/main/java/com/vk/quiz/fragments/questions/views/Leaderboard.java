/*
 * Shows a horizontal, slowly auto-scrolling strip of quiz winners with a title, a per-winner prize
 * and a share button. showWinners builds a SmoothLayoutManager, moves friends to the front of the
 * list and hands it to a WinnersAdapter with the prize, total divided by count. Two seconds later
 * it switches the adapter into animated mode and starts the scroll. In animated mode the adapter
 * binds off-screen items at 60% scale, and its scroll listener grows each one back to full size as
 * it enters from the right.
 */
package com.vk.quiz.fragments.questions.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.CoinActionTracker;
import com.vk.quiz.helpers.PluralStrings;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.widgets.CleverImage;

import java.util.ArrayList;

import models.UserModel;

public class Leaderboard extends LinearLayout {
    /**
     * The same list object passed to showWinners, after reordering; the share button reads it to
     * choose between the generic and the winner share text.
     */
    private ArrayList<UserModel> winners;
    private WinnersAdapter adapter;
    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView shareButton;

    public Leaderboard(Context context) {
        super(context);
        initViews();
    }

    public Leaderboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public Leaderboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates the layout into this view itself, so the child lookups below only work after the
     * inflate call.
     */
    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.leaderboard, this);
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        this.titleView = (TextView)findViewById(R.id.title);
        this.shareButton = (TextView)findViewById(R.id.share_button);

        titleView.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        shareButton.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));

        setGravity(Gravity.CENTER);
    }

    /**
     * count drives the title plural and divides total; a zero count returns before anything is
     * touched, which also keeps the division below from failing. The winners list is reordered in
     * place, so the caller's list changes too.
     */
    public void showWinners(final ArrayList<UserModel> winners, int count, final int total){
        if(count == 0)
            return;
        titleView.setText(new PluralStrings("winners_shared_money_").format(count));
        this.winners = winners;
        SmoothLayoutManager manager = new SmoothLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        // Any nonzero value for a user id marks that winner as a friend; SparseIntArray.get
        // returns 0 for a missing key, so other winners stay where they are.
        SparseIntArray friends = (SparseIntArray)KeyValueStore.getInstance().get("friends");
        if(friends != null) {
            // move friends to the front of the list
            for (UserModel user : new ArrayList<>(winners)) {
                if(friends.get(user.getId()) != 0){
                    user.setFriend(true);
                    winners.remove(user);
                    winners.add(0, user);
                }
            }
        }
        // Every winner gets the same integer share: total 1000 over count 3 gives 333, with the
        // remainder dropped. The layout manager is set first because the adapter constructor reads
        // it from recyclerView.
        adapter = new WinnersAdapter(winners, total / count, recyclerView);
        recyclerView.setAdapter(adapter);

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if(Leaderboard.this.winners == null || Leaderboard.this.winners.size() ==0)
                    intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.share_text));
                else intent.putExtra(Intent.EXTRA_TEXT, String.format(getContext().getString(R.string.share_text_winner_others), total));
                CoinActionTracker.getInstance().trackAction("share_winners", 0);
                getContext().startActivity(intent);
            }
        });

        // Captured now so the delayed scroll targets the list length at the time showWinners ran.
        final int size = winners.size();

        // The Handler binds to the calling thread's looper, so showWinners must run on a looper
        // thread such as the UI thread. Animation is enabled only just before the scroll, so items
        // bound in the first layout keep full size instead of being shrunk.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setAnimateEnabled(true);
                recyclerView.smoothScrollToPosition(size);
            }
        }, 2000);
    }

    public void clear(){
        recyclerView.setAdapter(null);
    }

    /**
     * prize is the same for every row and is written once per view holder when it is created.
     */
    public class WinnersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<UserModel> items;
        private LayoutInflater inflater;
        private int prize;

        /**
         * While false, binding leaves item scale untouched and the scroll listener only calls
         * through to the base class.
         */
        private boolean animateEnabled;

        public void setAnimateEnabled(boolean animateEnabled) {
            this.animateEnabled = animateEnabled;
        }
        private LinearLayoutManager layoutManager;

        /**
         * recyclerView must already have a LinearLayoutManager, because it is read and cast here
         * and then used by both the scroll listener and onBindViewHolder.
         */
        public WinnersAdapter(ArrayList<UserModel> items, int prize, RecyclerView recyclerView ){
            this.items = items;
            this.inflater = LayoutInflater.from(getContext());
            this.prize = prize;
            this.layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Last visible position seen in a previous rightward scroll callback; stays -1
                // until a position above 0 is seen.
                int lastPos = -1;
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if(!animateEnabled) {
                        super.onScrolled(recyclerView, dx, dy);
                        return;
                    }
                    if(dx > 0){
                        int pos = layoutManager.findLastVisibleItemPosition();
                        View view = layoutManager.findViewByPosition(pos);
                        if(view != null) {
                            WinnerViewHolder holder = (WinnerViewHolder) recyclerView.getChildViewHolder(view);
                            if(holder == null){
                                super.onScrolled(recyclerView, dx, dy);
                                return;
                            }
                            // An item grows only after it was the last visible one in two
                            // consecutive callbacks and more than half of it is inside the strip:
                            // with a strip 1000 px wide and an item 200 px wide, it grows once its
                            // x drops below 900.
                            if(lastPos == pos) {
                                float width = recyclerView.getWidth();
                                float fullWidth = view.getWidth();

                                if(view.getX() < width - fullWidth / 2){
                                    holder.animateGrow();
                                }
                            }
                            // Position 0 is never recorded, so the first item never passes the
                            // lastPos check above.
                            if(pos > 0)
                                lastPos = pos;
                        }
                    }else {
                        // A dx of 0 or below snaps the first visible item back to full size with
                        // no animation.
                        int pos = layoutManager.findFirstVisibleItemPosition();
                        View view = layoutManager.findViewByPosition(pos);
                        if (view != null) {
                            WinnerViewHolder holder = (WinnerViewHolder) recyclerView.getChildViewHolder(view);
                            if (holder == null){
                                super.onScrolled(recyclerView, dx, dy);
                                return;
                            }
                            holder.resetScale();
                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.leaderboard_item, null);
            return new WinnerViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
            WinnerViewHolder holder = ((WinnerViewHolder) vh);
            UserModel user = items.get(position);
            holder.nameView.setText(user.getFirstName());
            holder.friendBadge.setVisibility(user.isFriend() ? VISIBLE : GONE);
            holder.avatar.loadImage(user.getPhotoBig());
            // Even positions sit centred and odd ones drop to the bottom, giving the strip a
            // zig-zag line.
            holder.container.setGravity(position%2 == 0 ? Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            if(animateEnabled) {
                // Items bound past the last fully visible position start at 0.6 scale so the
                // scroll listener can grow them as they arrive; the others are marked full size so
                // animateGrow skips them. A result of 0 or -1 shrinks nothing.
                int pos = layoutManager.findLastCompletelyVisibleItemPosition();
                DebugLog.info("last_visible", String.valueOf(pos));
                if(pos > 0 && position > pos){
                    holder.shrink();
                }else {
                    holder.scaledUp = true;
                }
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * scaledUp records whether the container is at full size; shrink clears it, while
         * animateGrow and resetScale set it, so each shrink allows at most one grow animation.
         */
        class WinnerViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView friendBadge;
            TextView sumView;
            TextView rubleView;
            CleverImage avatar;
            LinearLayout container;
            public boolean scaledUp;

            public void resetScale(){
                if(container.getScaleX()!=1.0f) {
                    container.setScaleX(1.0f);
                    container.setScaleY(1.0f);
                }
                scaledUp = true;
            }

            public void shrink(){
                scaledUp = false;
                container.setScaleX(0.6f);
                container.setScaleY(0.6f);
            }

            public void animateGrow(){
                if(scaledUp)
                    return;
                container.animate().scaleX(1.0f).scaleY(1.0f).start();
                scaledUp =true;
            }

            public WinnerViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.main);
                nameView = (TextView) itemView.findViewById(R.id.name);
                friendBadge = (TextView) itemView.findViewById(R.id.is_friend);
                sumView = (TextView)itemView.findViewById(R.id.sum);
                rubleView = (TextView)itemView.findViewById(R.id.ruble);
                avatar = (CleverImage) itemView.findViewById(R.id.avatar);
                avatar.applyCircleStyle();
                sumView.setText(String.valueOf(prize));

                nameView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
                friendBadge.setTypeface(Live.getTypeface(Live.FontType.TYPE_REGULAR));
                sumView.setTypeface(Live.getTypeface(Live.FontType.TYPE_EXTRABOLD));
                rubleView.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
            }
        }
    }

    private class SmoothLayoutManager extends LinearLayoutManager {

        public SmoothLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return super.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    int time = 1300;
                    float mSpeedPerInch = displayMetrics.densityDpi / 160f;
                    float mSpeedPerPixel = mSpeedPerInch * 114;
                    return time / mSpeedPerPixel;
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }
}
