/*
 * A chat row view that inflates its own layout and shows one comment as an avatar plus a text line
 * in which the author's name is tinted ahead of the message. initView runs from every constructor,
 * so the text and image views are found before bindComment is called. bindComment may be called
 * again on the same view to show another comment.
 */
package com.vk.quiz.fragments.chat.elements;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.chat.ChatFeed;
import com.vk.quiz.chat.ChatHistory;
import com.vk.quiz.chat.ChatListener;
import com.vk.quiz.chat.ChatMessageStore;
import com.vk.quiz.helpers.CircleTransform;
import com.vk.quiz.models.ChatComment;
import com.vk.quiz.models.CommentUser;

public class CommentChat extends FrameLayout {
    ChatFeed chatFeed;
    ChatMessageStore chatStore;
    ChatHistory chatHistory;
    ChatListener liveListener;

    private TextView messageView;
    private ImageView avatarView;
    private ChatComment comment;

    private PopupMenu popupMenu;

    public CommentChat(Context context) {
        super(context);
        initView(context);
    }

    public CommentChat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CommentChat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.comment_chat, this, true);

        messageView = (TextView) this.findViewById(R.id.commentView);
        avatarView = (ImageView) this.findViewById(R.id.commentUser);


        messageView.setTypeface(Live.typeface);

        Live.getComponent().inject(this);


        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT
        );

        this.setLayoutParams(layoutParams);

    }

    /**
     * When the comment has no user, any pending Picasso load into the avatar is cancelled and the
     * image cleared, so an earlier comment's picture neither stays nor arrives late on this view.
     */
    public void bindComment(ChatComment comment) {
        this.comment = comment;
        String userName = "";
        CommentUser user = comment.getUser();

        if (user != null) {
            userName = user.getName();
            Picasso.with(getContext()).load(user.getPhotoUrl()).transform(new CircleTransform()).into(avatarView);
         } else {
            Picasso.with(getContext()).cancelRequest(avatarView);
            avatarView.setImageDrawable(null);
         }

        // Example: name "Ann" and text "hi" give "Ann  hi", and the span below colours indices 0
        // to 3 with ARGB 0xBBFFFFFF; with no user the name is empty and the span has zero length.
        Spannable spn = new SpannableString(userName + "  " + this.comment.getText());

        if (userName != null) {
            spn.setSpan(new ForegroundColorSpan(0xBBFFFFFF), 0, userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        messageView.setText(spn);
    }

    public void dismissMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }
}
