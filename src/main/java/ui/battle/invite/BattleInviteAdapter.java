/*
 * Feeds a RecyclerView with a mixed list of section-title strings and UserModel entries, choosing
 * a view type per position and binding the matching holder. Strings become bold section titles,
 * header users become a row with a spinner and a random-player button, and other users become
 * vertical or horizontal cells with sword icons for battle attempts. Attempt data is read from
 * KeyValueStore once, in the constructor, and the number of swords per cell is fixed when each
 * holder is created. Clicks on user cells and on the header's random button go to the
 * InviteListener, if one is set.
 */
package ui.battle.invite;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import models.UserModel;

public class BattleInviteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int TYPE_HEADER = 1;
    private final int TYPE_USER = 2;
    private final int TYPE_TEXT = 3;
    private final int TYPE_USER_HORIZONTAL = 4;
    /**
     * Mixes String titles and UserModel entries; every non-String element is cast to UserModel, so
     * any other type throws ClassCastException when its type is looked up or when it is bound.
     */
    private List items;
    private List<UserModel> users;
    private Context context;
    private boolean useRanking;
    final int margin = QuizUtils.dpToPx(12);

    public boolean isUseRanking() {
        return useRanking;
    }

    /**
     * Maps a user id to the attempts already used; it may be null, and then every user shows zero
     * used attempts.
     */
    private HashMap<Integer, Integer> attemptsByUser;

    public interface InviteListener {
        void onUserSelected(UserModel user);
        void onRandomPlayerClicked();
    }

    private InviteListener listener;

    /**
     * Number of sword icons each user cell receives; it stays 0, so there are no swords, when the
     * store has no value.
     */
    private Integer maxAttempts = 0;

    public void setListener(InviteListener listener) {
        this.listener = listener;
    }

    public BattleInviteAdapter(Context context, List items, boolean useRanking) {
        this.items = items;
        this.users = new ArrayList<>(items);
        this.context = context;
        this.useRanking = useRanking;
        // A stored value that is not an Integer would throw ClassCastException here; only null
        // falls back to 0.
        maxAttempts = (Integer) KeyValueStore.getInstance().get("max_battle_attempts");
        if (maxAttempts == null)
            maxAttempts = 0;
        attemptsByUser = (HashMap<Integer, Integer>) KeyValueStore.getInstance().get("battle_attempts");
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // TYPE_HEADER has no case of its own and reaches default, which inflates the header layout
        // into a ProgressHolder.
        switch (viewType) {
            case TYPE_USER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_user_game_user_item, parent, false);
                return new UserHolder(view);
            case TYPE_TEXT:
                SectionTitleView sectionTitleView = new SectionTitleView(parent.getContext());
                return new TextHolder(sectionTitleView);
            case TYPE_USER_HORIZONTAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_user_game_user_item_horizontal, parent, false);
                return new UserHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_user_game_header, parent, false);
                return new ProgressHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object obj = items.get(position);
        // getItemViewType maps every String to TYPE_TEXT, so the holder here is always a
        // TextHolder.
        if (obj instanceof String) {
            ((TextHolder)holder).bindText(String.valueOf(obj));
            return;
        }
        // A header UserModel reaches the ProgressHolder branch below, where the spinner is visible
        // only when the header's id is -1.
        UserModel user = (UserModel) obj;
        if (holder instanceof UserHolder) {
            ((UserHolder)holder).nameView.setText(isHorizontal(position)
                    ? UserModel.CREATOR.combineName(user)
                    : UserModel.CREATOR.combineNameShort(user));
            ((UserHolder)holder).avatar.clearImage();
            // A negative id marks the random-player entry. Holders are recycled, so each branch
            // resets the max lines, the sword alpha and the avatar background that the other
            // branch changes.
            if (user.getId() < 0) {
                ((UserHolder)holder).nameView.setMaxLines(2);
                ((UserHolder)holder).swardsLayout.setAlpha(0.f);
                ((UserHolder)holder).avatar.setBackgroundResource(R.drawable.circle_yellow);
                ((UserHolder)holder).avatar.setImageResource(R.drawable.ic_random_black);
                ((UserHolder)holder).avatar.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                ((UserHolder)holder).nameView.setMaxLines(1);
                // The avatar was cleared above, so a user without a photo shows an empty circle
                // rather than a recycled image.
                if (!TextUtils.isEmpty(user.getPhotoMedium())) {
                    ((UserHolder)holder).avatar.loadSmallCached(user.getPhotoMedium());
                }
                ((UserHolder)holder).avatar.setBackgroundResource(R.drawable.circle_white);
                ((UserHolder)holder).swardsLayout.setAlpha(1.f);
                Integer attempts = 0;
                if (attemptsByUser != null) {
                    // Example: with maxAttempts 3 and a stored value of 1, sword 0 stays at full
                    // alpha and swords 1 and 2 are drawn at 0.4.
                    attempts = attemptsByUser.get(user.getId());
                    if (attempts == null)
                        attempts = 0;
                }
                // Swords beyond the used attempts are dimmed
                for (int i = 0; i < ((UserHolder)holder).swardsLayout.getChildCount(); i++) {
                    ((UserHolder)holder).swardsLayout.getChildAt(i).setAlpha(i + 1 > attempts ? 0.4f : 1.f);
                }
            }
        }
        else if (holder instanceof ProgressHolder) {
            ((ProgressHolder) holder).progressBar.setVisibility(user.getId() == -1 ? View.VISIBLE : View.GONE);
        }

    }

    // With ranking enabled, items past position 5 use the horizontal layout
    private boolean isHorizontal(int position) {
        // The expression reduces to useRanking && position > 5. With ranking on, position 6 gives
        // true and position 5 gives false; with ranking off the result is always false. Horizontal
        // cells show the full combined name, vertical cells the short one.
        return (position > 5 || !useRanking) && useRanking;
    }


    @Override
    public int getItemViewType(int position) {
        Object object = items.get(position);
        if (object instanceof String)
            return TYPE_TEXT;
        UserModel user = (UserModel) object;

        // The header check comes first, so a header item gets TYPE_HEADER at any position, even
        // one past 5.
        return user.isHeader()
                ? TYPE_HEADER
                : !isHorizontal(position) ? TYPE_USER : TYPE_USER_HORIZONTAL;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class UserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        CleverImage avatar;
        ViewGroup swardsLayout;

        public UserHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(com.vk.sdk.R.id.text);
            avatar = (CleverImage) itemView.findViewById(R.id.avatar);
            swardsLayout = (ViewGroup) itemView.findViewById(R.id.swards_layout);
            int swardSize = QuizUtils.dpToPx(20);
            // Swords are added only here, once per holder, using maxAttempts as it is at
            // construction; binding changes only their alpha, so rebinding never changes how many
            // there are.
            for (int i = 0; i < maxAttempts; i++) {
                View swardView = new View(context);
                swardView.setBackgroundResource(R.drawable.ic_sward_20dp);
                swardsLayout.addView(swardView, new LinearLayout.LayoutParams(swardSize, swardSize));
            }
            avatar.applyCircleStyle();
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position indexes straight into items; the instanceof check keeps the
            // listener from receiving anything other than a UserModel.
            int position = getLayoutPosition();
            Object object = items.get(position);
            if (object instanceof UserModel) {
                UserModel user = (UserModel) object;
                if (listener != null)
                    listener.onUserSelected(user);
            }
        }


    }

    class TextHolder extends RecyclerView.ViewHolder {

        public TextHolder(View itemView) {
            super(itemView);

        }

        /**
         * The cast holds because onCreateViewHolder always builds a TextHolder around a
         * SectionTitleView.
         */
        public void bindText(String text) {
            ((SectionTitleView)itemView).setText(text);
        }
    }


    class ProgressHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public ProgressHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            // SRC_IN applies the red color only to the drawable's own pixels, which tints the
            // indeterminate spinner.
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.buttons_red_grad1), PorterDuff.Mode.SRC_IN);

            // The button ignores the holder's position and only notifies the listener, if one is
            // set.
            itemView.findViewById(R.id.random_player_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onRandomPlayerClicked();
                }
            });

        }
    }

    /**
     * The title is built in code with no layout: bold 20sp text in the secondary text color, 16dp
     * of left padding and 8dp of top and bottom padding, all scaled for the context.
     */
    private class SectionTitleView extends CleverTextView {

        public SectionTitleView(Context context) {
            super(context);

            setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
            setPadding(QuizUtils.dpToPxScaled(16, context),
                    QuizUtils.dpToPxScaled(8, context),
                    0,
                    QuizUtils.dpToPxScaled(8, context));
        }


    }
}
