/*
 * Keeps two event lists for a chat RecyclerView and shows one of them depending on a persisted
 * chat mode. Mode 1 shows every event. Mode 2 shows only events that are special or of type
 * COMMENT_SPECIAL. Every event lands in the all-events list, and special ones are also copied into
 * the friends list. The item count, view type and binding all read from whichever list matches the
 * current mode. Switching modes refreshes the whole list, appends a separator row naming the new
 * mode, and stores the mode in PreferenceCache under "chat_mode".
 */
package com.vk.quiz.fragments.see.pages.chat;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.fragments.see.pages.chat.elements.CommentChat;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.PreferenceCache;

import java.util.ArrayList;
import java.util.List;

import models.TranslationEventModel;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both values are written to and read from PreferenceCache under "chat_mode", so they must
     * stay stable across app runs.
     */
    private static final int CHAT_MODE_SHOW_ALL = 1;
    private static final int CHAT_MODE_SHOW_FRIENDS = 2;

    /**
     * allEvents gets every event plus the separators added while in mode 1; friendEvents gets only
     * special events plus the separators added while in mode 2, so the two lists diverge in
     * length.
     */
    private List<TranslationEventModel> allEvents = new ArrayList<>();
    private List<TranslationEventModel> friendEvents = new ArrayList<>();

    /**
     * Every adapter callback indexes into the list chosen by this value, so a change must be
     * followed by a data-set refresh, which setChatMode does.
     */
    private int chatMode;

    /**
     * In friends mode the list starts with a separator, so the user sees which filter is active
     * before any event arrives; the separator text is read through Live.appContext, which must
     * already be set.
     */
    public ChatAdapter() {
        chatMode = PreferenceCache.getInstance().getInt("chat_mode", CHAT_MODE_SHOW_ALL);
        if (chatMode == CHAT_MODE_SHOW_FRIENDS) {
            addSeparator();
        }
    }

    /**
     * Appends the event to the list or lists it belongs to, and notifies an insertion only when
     * the visible list grew. A plain comment in friends mode is stored but not announced, since
     * the friends list did not change.
     */
    public void addEvent(TranslationEventModel eventModel) {
        allEvents.add(eventModel);
        if (eventModel.isSpecial() ||
                (eventModel.getType() == TranslationEventModel.COMMENT_SPECIAL)) {
            friendEvents.add(eventModel);
            // A special event went into both lists, so whichever list is active grew by one, and
            // its new last index is getItemCount() - 1.
            notifyItemInserted(getItemCount() - 1);
        } else {
            if (chatMode == CHAT_MODE_SHOW_ALL) {
                notifyItemInserted(getItemCount() - 1);
            }
        }
    }

    public void toggleChatMode() {
        int newChatMode = chatMode == CHAT_MODE_SHOW_ALL ? CHAT_MODE_SHOW_FRIENDS : CHAT_MODE_SHOW_ALL;
        setChatMode(newChatMode);
    }

    /**
     * A separator is a synthetic COMMENT_SPECIAL event with commentId -1; that id is how the
     * last-item check below recognises an earlier separator and avoids stacking two in a row.
     */
    private void addSeparator() {
        TranslationEventModel separator = new TranslationEventModel();
        separator.setType(TranslationEventModel.COMMENT_SPECIAL);
        separator.setSpecial(true);
        separator.setCommentId(-1);
        // The text names the mode now in force, so this must run after chatMode is updated.
        separator.setCommentText(Live.appContext.getString(chatMode == CHAT_MODE_SHOW_ALL ?
                R.string.all_comments_shown : R.string.friends_comments_shown));
        if (chatMode == CHAT_MODE_SHOW_ALL) {
            int allSize = allEvents.size();
            // skip when the last item is already a separator
            if (allSize == 0 || allSize > 0 && allEvents.get(allSize - 1).getCommentId() != -1) {
                allEvents.add(separator);
                notifyItemInserted(getItemCount() - 1);
            }
        } else if (chatMode == CHAT_MODE_SHOW_FRIENDS) {
            // Same duplicate check as above, applied to the friends list; a separator only goes
            // into the list of the mode active when it is added.
            int allSize = friendEvents.size();
            if (allSize == 0 || allSize > 0 && friendEvents.get(allSize - 1).getCommentId() != -1) {
                friendEvents.add(separator);
                notifyItemInserted(getItemCount() - 1);
            }
        }
    }

    /**
     * The refresh comes first so the RecyclerView picks up the other list's size before
     * addSeparator notifies an insertion at that list's end. Example: switching from 1 to 2
     * refreshes onto friendEvents, appends the "friends comments shown" row unless the last row is
     * already a separator, then persists 2.
     */
    public void setChatMode(int mode) {
        chatMode = mode;
        notifyDataSetChanged();
        addSeparator();
        PreferenceCache.getInstance().putInt("chat_mode", mode);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TranslationEventModel.COMMENT:
            case TranslationEventModel.COMMENT_SPECIAL:
                CommentChat commentChat = new CommentChat(parent.getContext());
                viewHolder = new CommentViewHolder(commentChat);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions are relative to the active list only, matching getItemCount and
        // getItemViewType.
        List<TranslationEventModel> events = chatMode == CHAT_MODE_SHOW_ALL ? allEvents : friendEvents;
        TranslationEventModel eventModel = events.get(position);
        switch (eventModel.getType()) {
            case TranslationEventModel.COMMENT:
            case TranslationEventModel.COMMENT_SPECIAL:
                ((CommentViewHolder) holder).bind(eventModel);
                break;
        }
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {

        private CommentChat commentView;

        public CommentViewHolder(CommentChat itemView) {
            super(itemView);
            commentView = itemView;
        }

        public void bind(TranslationEventModel eventModel) {
            commentView.bind(eventModel);
        }
    }

    @Override
    public int getItemCount() {
        List<TranslationEventModel> events = chatMode == CHAT_MODE_SHOW_ALL ? allEvents : friendEvents;
        return events.size();
    }

    @Override
    public int getItemViewType(int position) {
        List<TranslationEventModel> events = chatMode == CHAT_MODE_SHOW_ALL ? allEvents : friendEvents;
        return events.get(position).getType();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // A row leaving the screen closes any menu its comment view has open, so no menu stays
        // attached to a recycled view.
        DebugLog.info(getClass().getName(), "ooaoaold onViewDetachedFromWindow");
        if (holder.itemView != null && holder.itemView instanceof CommentChat) {
            ((CommentChat) holder.itemView).dismissMenu();
        }
    }

}
