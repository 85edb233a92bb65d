/*
 * Feeds QuizItem rows into a RecyclerView. getItemViewType returns each item's type,
 * onCreateViewHolder builds the view for it through QuizItem.createView and casts it to
 * BaseItemView, and onBindViewHolder gives that view the listener and the item before calling
 * update. The item list passed in is the one kept and returned by getItems, so changes made
 * through it are not reported to the RecyclerView. clearItems, removeItemsByType and insertItems
 * do report theirs.
 */
package com.vk.quiz.fragments.quizmain;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.quiz.fragments.quizmain.views.BaseItemView;

import java.util.List;

public class QuizMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static interface ItemClickListener {

        void onItemAction(int position, String action, Object data);
    }

    /**
     * The holder registers itself as the view's adapter listener and keeps the cast view, so bind
     * and lifecycle callbacks reach it without casting again.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements BaseItemView.AdapterListener {

        BaseItemView view;

        public ItemViewHolder(View itemView) {
            super(itemView);
            view = (BaseItemView) itemView;
            view.setAdapterListener(this);
        }
    }

    private List<QuizItem> items;
    private Context context;
    private LayoutInflater inflater;
    private ItemClickListener listener;

    public QuizMainAdapter(Context context, List<QuizItem> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The result is used with no null check, so every item type in the list must be one that
        // createView maps.
        BaseItemView v = (BaseItemView) QuizItem.createView(context, inflater, viewType);
        v.setViewType(viewType);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        QuizItem item = items.get(i);
        ItemViewHolder vh = (ItemViewHolder) viewHolder;
        vh.view.setListener(listener);
        vh.view.setData(item);
        vh.view.update();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes every item of the given type wherever it sits, walking backwards so removals don't
     * shift indices not yet visited. Only one range is reported, starting at adapterPosition. For
     * example, items of type 6 at 3, 4 and 5 with a call of (3, 6) give removeCount 3 and report 3
     * to 5.
     */
    public void removeItemsByType(int adapterPosition, int type) {
        int removeCount = 0;
        for (int i = items.size()-1; i >= 0; i--) {
            QuizItem item = items.get(i);
            if (item.getType() == type) {
                items.remove(item);
                removeCount++;
            }
        }

        notifyItemRangeRemoved(adapterPosition, removeCount);
    }

    /**
     * adapterPosition must lie between 0 and the current size, or addAll throws
     * IndexOutOfBoundsException.
     */
    public void insertItems(int adapterPosition, List<QuizItem> orderItems) {
        items.addAll(adapterPosition, orderItems);
        notifyItemRangeInserted(adapterPosition, orderItems.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an item's id changes when rows are inserted or
        // removed above it.
        return position;
    }

    public List<QuizItem> getItems() {
        return items;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder.itemView != null && holder.itemView instanceof BaseItemView) {
            BaseItemView view = ((ItemViewHolder) holder).view;
            if (view != null)
                view.onDetach();
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        BaseItemView view = ((ItemViewHolder) holder).view;
        if (view != null)
            view.update();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        BaseItemView view = ((ItemViewHolder) holder).view;
        if (view != null)
            view.onDetach();
    }
}
