/*
 * Shows a horizontal, fading popup of online friends who can be mentioned, with tailView pointing
 * at the text cursor of an input field. setMentionsVisible rebuilds the user list from the
 * key-value store, moves the tail to the cursor, shifts the list to center under it when it fits,
 * and fades the view in or out. The adapter and view holders read the same mentionUsers list,
 * which is first filled before the adapter is created. Tapping a user hides the popup and passes
 * that user to the MentionListener.
 */
package com.vk.quiz.fragments.see.pages.reply;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.helpers.DebugLog;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.RoundedCornersRecyclerView;

import java.util.ArrayList;
import java.util.List;

import models.UserModel;

/**
 * Всплывающее меню с списком пользователей которых можно упомянуть.
 */
public class MentionsView extends FrameLayout {

    private RoundedCornersRecyclerView recyclerView;
    private MentionsAdapter adapter;
    private View tailView;

    private final int edgePadding = QuizUtils.dpToPx(4.0F);
    /**
     * Width assumed for each list item when deciding whether the list fits and where to center it;
     * it is not measured from the laid-out items.
     */
    private final int itemWidth = QuizUtils.dpToPx(72.0F);

    /**
     * Текущая анимация появления/скрытия.
     */
    private ObjectAnimator fadeAnimator;

    /**
     * Список пользователей которые могут быть упомянуты.
     */
    private List<UserModel> mentionUsers;

    /**
     * Колбэк по работе с данной штукой, чтобы мы могли знать когда какое выбрали имя.
     */
    private MentionListener listener;

    public void setListener(MentionListener listener) {
        this.listener = listener;
    }

    public MentionsView(Context context) {
        this(context, null);
    }

    public MentionsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MentionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view and sets up a non-animated horizontal list with rounded
     * corners. The 4dp side padding set here is added in getCursorX and subtracted in the
     * centering math.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.mentions_layout, this);
        recyclerView = (RoundedCornersRecyclerView) findViewById(R.id.recycler_view);
        tailView = findViewById(R.id.pipka);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false ));
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutAnimation(null);
        recyclerView.setClipToPadding(false);
        recyclerView.setRadius(QuizUtils.dpToPx(19.0F));

        int padding = QuizUtils.dpToPx(4.0F);
        setPadding(padding, 0, padding, 0);
    }

    /**
     * Установить видимость упоминаний.
     *
     * @param visible видимость упоминаний.
     * @param inputView - view с указателем. Куда палочка указывает.
     */
    public void setMentionsVisible(final boolean visible, EditText inputView) {
        // A running fade is finished first so the visibility below is its final state.
        if(fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.end();
        }
        // Nothing happens when the view is already in the requested state; INVISIBLE counts as
        // hidden.
        if(visible && getVisibility() == View.VISIBLE || !visible && (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE)) {
            return;
        }

        // The list is rebuilt on each call that passes the check above, including calls that hide
        // the popup.
        if(mentionUsers == null) {
            mentionUsers = new ArrayList<>();
        } else {
            mentionUsers.clear();
        }
        // Users are the online friend ids, in stored order, that have a registered friend object.
        // Ids without one are skipped, and a missing map or id array leaves the list empty.
        SparseArrayCompat registeredFriendObjects = (SparseArrayCompat) KeyValueStore.getInstance().get("registered_friends_objects");
        if(registeredFriendObjects != null) {
            int[] onlineFriendIds = (int[]) KeyValueStore.getInstance().get("online_friends");
            if(onlineFriendIds != null) {
                for(int id: onlineFriendIds) {
                    UserModel userModel = (UserModel) registeredFriendObjects.get(id);
                    if(userModel != null) {
                        mentionUsers.add(userModel);
                    }
                }
            }
        }

        // если пользователей таких нет, то ничего не показываем.
        int mentionUsersSize = mentionUsers.size();

        // An empty list stops the popup from showing but not from hiding, so it can still fade
        // out.
        if(mentionUsersSize == 0 && visible) {
            return;
        }

        // Set even when hiding so the fade-out is seen; the animator's end listener sets the final
        // visibility.
        setVisibility(View.VISIBLE);

        if(adapter == null) {
            adapter = new MentionsAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Positioning is skipped when the input is null, as on hiding, or empty, so the previous
        // offsets stay.
        if(inputView != null && inputView.getText().length() > 0) {
            float cursorX = getCursorX(inputView);
            tailView.setTranslationX(cursorX);
            float X = 0f;
            // A list narrower than this view is centered under the tail and kept inside; otherwise
            // it stays at 0. With 3 items of 144px, a 720px view, 8px side padding and a 20px
            // tail: cursorX 100 gives 100 - (216 - 10) = -106, clamped to 0; cursorX 600 gives
            // 394, and 394 + 432 exceeds 712, so X becomes 720 - 432 - 8 - 8 = 272.
            if(mentionUsersSize * itemWidth < getWidth()) {
                X = cursorX - (mentionUsersSize * itemWidth / 2 - tailView.getWidth() / 2);
                if(X < 0) {
                    X = 0;
                } else if(X + mentionUsersSize * itemWidth > getWidth() - getPaddingRight()) {
                    X = getWidth() - mentionUsersSize * itemWidth - getPaddingRight() - getPaddingLeft();
                }
            }

            recyclerView.setTranslationX(X);
        }

        // Fades alpha over 160 ms, 0 to 1 when showing and 1 to 0 when hiding. The animator is
        // kept so the next call can end it early.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", visible ? new float[]{0, 1} : new float[]{1, 0});
        animator.setDuration(160);
        fadeAnimator = animator;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
        animator.start();
    }


    /**
     * Turns the cursor's offset in the input's text layout into this view's x coordinate. It
     * subtracts the input's scroll, adds both left paddings and subtracts edgePadding. Any
     * failure, such as the input having no layout yet, is logged and gives -1.
     */
    public float getCursorX(EditText inputView) {
        try {
            int cursorPos = inputView.getSelectionStart();
            return inputView.getLayout().getPrimaryHorizontal(cursorPos) - inputView.getScrollX() + getPaddingLeft() + inputView.getPaddingLeft() - edgePadding;
        } catch (Exception exception) {
            DebugLog.error("getCursorX", exception.toString());
        }

        return -1;
    }

    /**
     * Binds each user's first name and medium photo; the item count follows mentionUsers directly.
     */
    private class MentionsAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_view_user_item, parent, false);
            return new MentionViewHolder(itemLayout);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MentionViewHolder mentionHolder = (MentionViewHolder) holder;

            UserModel userModel = mentionUsers.get(position);
            mentionHolder.name.setText(userModel.getFirstName());
            mentionHolder.avatar.loadImage(userModel.getPhotoMedium());
        }

        @Override
        public int getItemCount() {
            return mentionUsers.size();
        }
    }

    /**
     * ViewHolder для кружочка с ником друга.
     */
    private class MentionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CleverImage avatar;
        TextView name;

        /**
         * The whole item is clickable, and the avatar is drawn as a circle.
         */
        MentionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            avatar = (CleverImage) itemView.findViewById(R.id.image_view);
            avatar.applyCircleStyle();
            name = (TextView) itemView.findViewById(R.id.text_view);
        }

        @Override
        public void onClick(View v) {
            try {
                // Clicks do nothing without a listener. The user is looked up before hiding
                // rebuilds mentionUsers; errors from the lookup or the listener are only printed.
                if(MentionsView.this.listener != null) {
                    UserModel userModel = mentionUsers.get(getAdapterPosition());
                    setMentionsVisible(false, null);
                    listener.onUserSelected(userModel);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public interface MentionListener {

        /**
         * Произошел выбор другана из списка упоминания.
         *
         * @param userModel выбранный друг.
         */
        void onUserSelected(UserModel userModel);

    }
}
