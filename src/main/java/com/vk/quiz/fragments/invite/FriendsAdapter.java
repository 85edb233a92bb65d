/*
 * Backs a RecyclerView of friends whose item list mixes String section titles with UserModel
 * entries. A UserModel flagged as a header becomes a loading row with a tinted spinner, and every
 * other UserModel becomes a checkable user row. getItemViewType picks the row kind from each
 * entry's class and header flag, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder fills it. Tapping a user row flips the checked flag stored on the UserModel
 * itself, so the choice survives view recycling and is read back through getSelectedUsers. The
 * list given to the constructor is the one displayed, not a copy of it.
 */
package com.vk.quiz.fragments.invite;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;

import java.util.ArrayList;
import java.util.List;

import models.UserModel;

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The three codes only need to be distinct. getItemViewType returns them and
     * onCreateViewHolder switches on them.
     */
    private final int TYPE_HEADER = 1;
    private final int TYPE_USER = 2;
    private final int TYPE_SECTION = 3;
    private Context context;
    /**
     * Entries are in display order and must be Strings or UserModels; binding any other type fails
     * on the UserModel cast.
     */
    private List items;
    private boolean selectable = false;
    private List<UserModel> users;

    public FriendsAdapter(Context context, List items, boolean selectable) {
        this.items = items;
        this.users = new ArrayList<>(items);
        this.context = context;
        this.selectable = selectable;
    }

    ///////////////////////////////////////////////////////////////////////////
    // public method
    ///////////////////////////////////////////////////////////////////////////

    public List<UserModel> getSelectedUsers() {
        // Collects every UserModel entry, header included, and skips only the section titles. It
        // does not check the checked flag, so callers filter with isChecked, as sendInvites does.
        List<UserModel> selectedUsers = new ArrayList<UserModel>();
        for (Object item : items) {
            if (item instanceof UserModel)
                selectedUsers.add((UserModel) item);
        }

        return selectedUsers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType produces only these three codes. Any other code would fall through to
        // the header layout below the switch.
        switch (viewType) {
            case TYPE_HEADER:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.invite_friends_header, parent, false);
                return new LoadingViewHolder(view);

            case TYPE_USER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.invite_friends_user_item, parent, false);
                return new UserViewHolder(view);

            case TYPE_SECTION:
                // Section rows are built in code rather than inflated, so the holder's itemView is
                // this SectionTitleView, which bind later casts back.
                view = new SectionTitleView(parent.getContext());
                return new SectionViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.invite_friends_header, parent, false);

        return new LoadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        // Section titles are the only Strings in the list, and getItemViewType maps them to
        // TYPE_SECTION, so the holder here is a SectionViewHolder.
        if (item instanceof String) {
            ((SectionViewHolder) holder).bind(String.valueOf(item));
            return;
        }

        UserModel user = (UserModel) item;

        //For user item just bind the existing view
        if (holder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            userViewHolder.nameView.setText(UserModel.CREATOR.combineName(user));
            // Cleared first because holders are recycled. Otherwise a user without a medium photo
            // would keep the avatar of whichever user the holder showed before.
            userViewHolder.avatarView.clearImage();

            if (!TextUtils.isEmpty(user.getPhotoMedium())) {
                userViewHolder.avatarView.loadSmallCached(user.getPhotoMedium());
            }

            // Invited and in-game users both get the greyed-out icon whatever their checked flag
            // says.
            userViewHolder.updateCheckbox(user.isChecked(), user.isInGame() || user.isInvited());
            if (user.isInvited() || user.isInGame()) {
                userViewHolder.inGameView.setVisibility(View.VISIBLE);
                // When a user is both invited and in game, the invited label wins.
                userViewHolder.inGameView.setText(
                        user.isInvited() ? R.string.invited : R.string.in_game_already
                );
            } else {
                userViewHolder.inGameView.setVisibility(View.GONE);
            }

            // Only in-game users get a disabled view; invited users keep it enabled, though
            // toggleSelection ignores clicks on both kinds.
            userViewHolder.checkBox.setEnabled(!user.isInGame());
        } else if (holder instanceof LoadingViewHolder) {
            //In case of header view, we should check its ID to see, whether the progressBar should be visible or not
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The placeholder from showLoadingHeader has id -1 and shows the spinner; a header
            // with any other id hides it.
            loadingViewHolder.progressBar.setVisibility(user.getId() == -1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof String) {
            return TYPE_SECTION;
        } else {
            UserModel userModel = (UserModel) item;
            // Non-String entries are cast to UserModel, and the header flag alone separates
            // loading rows from user rows.
            return userModel.isHeader() ? TYPE_HEADER : TYPE_USER;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

            // SRC_IN paints the spinner in the buttons_red_grad1 color while keeping the
            // drawable's own shape and transparency.
            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
            progressDrawable.setColorFilter(ContextCompat.getColor(context, R.color.buttons_red_grad1), PorterDuff.Mode.SRC_IN);
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView inGameView;
        ImageView checkBox;
        CleverImage avatarView;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.text);
            inGameView = (TextView) itemView.findViewById(R.id.in_game);
            checkBox = (ImageView) itemView.findViewById(R.id.check_box);
            avatarView = (CleverImage) itemView.findViewById(R.id.avatar);
            avatarView.applyCircleStyle();

            // The whole row is the click target, not just the checkbox image.
            itemView.setOnClickListener(this);
        }

        private void toggleSelection(UserModel user) {
            if (!user.isInGame() && !user.isInvited()) {
                user.setChecked(!user.isChecked());
                // Passes disabled false because in-game and invited users never reach this point.
                updateCheckbox(user.isChecked(), false);
            }
        }

        /**
         * disabled overrides selected: a checked user who is disabled still shows the greyed-out
         * off icon.
         */
        public void updateCheckbox(boolean selected, boolean disabled) {
            int id;
            if (disabled) {
                id = R.drawable.ic_checkbox_off_disabled_24dp;
            } else {
                id = selected ? R.drawable.ic_checkbox_red_checked_24dp : R.drawable.ic_checkbox_off_24dp;
            }

            checkBox.setImageResource(id);
        }

        @Override
        public void onClick(View v) {
            // The layout position indexes the same items list used for binding. Header rows use
            // LoadingViewHolder and never reach here, so only user entries get toggled.
            int position = getLayoutPosition();
            Object item = items.get(position);

            if (item instanceof UserModel) {
                toggleSelection((UserModel) item);
            }
        }
    }

    class SectionViewHolder extends RecyclerView.ViewHolder {
        public SectionViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(String category) {
            SectionTitleView titleView = (SectionTitleView) itemView;

            titleView.setText(category);
        }
    }

    private class SectionTitleView extends CleverTextView {
        public SectionTitleView(Context context) {
            super(context);
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
            // Text size is in sp here. The padding is scaled with the given context: 16dp at the
            // start, 8dp at the top and bottom, and none at the end.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));

            setPadding(
                    QuizUtils.dpToPxScaled(16f, context),
                    QuizUtils.dpToPxScaled(8f, context),
                    0,
                    QuizUtils.dpToPxScaled(8f, context)
            );
        }
    }
}
