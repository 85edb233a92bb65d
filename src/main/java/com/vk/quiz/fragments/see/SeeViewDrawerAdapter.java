/*
 * Renders the drawer rows built by SeeDrawerPresenter in a RecyclerView. It picks a layout and
 * view holder from each SeeViewDrawerItem's type and binds that item's payload. Holders report
 * taps back through SeeDrawerListener: setting toggles, the footer, greeting and user taps, coin
 * gift exchange and invite. On a click, a holder looks up its row by adapter position in the
 * current items list. updateItems swaps in the whole list together with friendsStartIndex, the
 * position where offline friends start, and redraws everything.
 */
package com.vk.quiz.fragments.see;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.PreferenceCache;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;

import java.util.ArrayList;

import models.CoinGiftModel;
import models.SeeViewDrawerItem;
import models.UserModel;

/**
 * Отвечает за просмотр
 */
public class SeeViewDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * Index of the first offline friend row; user rows above it show the online badge and hide the
     * greeting button.
     */
    protected int friendsStartIndex = 0;
    protected Context context;
    /**
     * Shared with SeeDrawerPresenter, which clears and refills this same list before calling
     * updateItems.
     */
    protected ArrayList<SeeViewDrawerItem> items;
    protected SeeDrawerListener listener;

    public SeeViewDrawerAdapter(Context context, ArrayList<SeeViewDrawerItem> items, SeeDrawerListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Casts the holder and the payload according to the item type, so a payload of the wrong class
     * fails with a ClassCastException. Image headers take a URL string, text headers a string,
     * user rows a UserModel, and settings and coins rows an Object[].
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SeeViewDrawerItem item = items.get(position);
        if (item.getType() == SeeViewDrawerItem.TYPE_HEADER) {
            ImageHeaderViewHolder headerHolder = (ImageHeaderViewHolder) holder;
            String imageUrl = (String) item.getObj();
            headerHolder.image.loadImage(imageUrl);
        } else if (item.getType() == SeeViewDrawerItem.TYPE_TEXT_HEADER) {
            HeaderTextViewHolder textHolder = (HeaderTextViewHolder) holder;
            textHolder.text.setText((String) item.getObj());
        } else if (item.getType() == SeeViewDrawerItem.TYPE_USER_ITEM_FOOTER) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
        } else if (item.getType() == SeeViewDrawerItem.TYPE_USER_ITEM) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            UserModel userModel = (UserModel) item.getObj();
            userViewHolder.text.setText(UserModel.CREATOR.combineName(userModel));
            userViewHolder.image.loadImage(userModel.getPhotoMedium());
            // Example: with friendsStartIndex 5, rows 2 to 4 are online friends and rows from 5 on
            // are offline.
            boolean online = position < friendsStartIndex;
            userViewHolder.helloButton.setVisibility(online ? View.GONE : View.VISIBLE);
            userViewHolder.onlineBadge.setVisibility(online ? View.VISIBLE : View.GONE);
        } else if (item.getType() == SeeViewDrawerItem.TYPE_SETTING) {
            SettingViewHolder settingViewHolder = (SettingViewHolder) holder;

            // Settings rows get top, middle or bottom backgrounds from their neighbours, so
            // consecutive settings read as one block.
            settingViewHolder.root.setBackgroundResource(getItemBackground(position, SeeViewDrawerItem.TYPE_SETTING));

            settingViewHolder.divider.setVisibility(View.GONE);

            Object[] obj = (Object[]) item.getObj();
            String title = (String) obj[0];
            settingViewHolder.toggle.setText(title);

            boolean isChecked = false;

            if (obj[2] == Boolean.class) {
                // A setting is checked when the stored value, which defaults to index 0, equals
                // index 1. For the low quality row, a stored true shows as checked and a missing
                // key as unchecked.
                isChecked = PreferenceCache.getInstance().getBoolean((String)obj[1], ((boolean[])obj[3])[0]) == ((boolean[])obj[3])[1];
            } else if (obj[2] == Integer.class) {
                isChecked = PreferenceCache.getInstance().getInt((String)obj[1], ((int[])obj[3])[0]) == ((int[])obj[3])[1];
            }

            // The listener is detached while the state is set, so binding does not fire
            // onSettingChanged and write a preference back.
            settingViewHolder.toggle.setOnCheckedChangeListener(null);
            settingViewHolder.toggle.setChecked(isChecked);
            settingViewHolder.toggle.setOnCheckedChangeListener(settingViewHolder);
        } else if (item.getType() == SeeViewDrawerItem.TYPE_CLEVERS) {
            Object[] obj = (Object[]) item.getObj();
            CoinGiftViewHolder viewHolder = (CoinGiftViewHolder) holder;
            // Slot 1 of the coins payload must hold an Integer; an empty slot fails on the
            // unboxing cast.
            viewHolder.cloversBalance.setText(QuizUtils.formatNumber((int)obj[1]));

            // showTop is false, so the name and price are left unchanged and the gift layout is
            // hidden.
            viewHolder.bind((CoinGiftModel) obj[0], false);
        }
    }

    /**
     * Returns the live list, not a copy; changes to it appear after the next notification.
     */
    public ArrayList<SeeViewDrawerItem> getItems() {
        return items;
    }

    /**
     * Maps each item type to its layout and holder; a view type with no branch here yields null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SeeViewDrawerItem.TYPE_USER_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.see_view_drawer_user_item, parent, false);
            return new UserViewHolder(v);
        } else if (viewType == SeeViewDrawerItem.TYPE_TEXT_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.see_view_drawer_user_header, parent, false);
            return new HeaderTextViewHolder(v);
        } else if (viewType == SeeViewDrawerItem.TYPE_USER_ITEM_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.see_view_drawer_user_footer, parent, false);
            return new FooterViewHolder(v);
        } else if (viewType == SeeViewDrawerItem.TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.see_view_drawer_header, parent, false);
            return new ImageHeaderViewHolder(v);
        } else if (viewType == SeeViewDrawerItem.TYPE_SETTING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.see_view_drawer_setting, parent, false);
            return new SettingViewHolder(v);
        } else if (viewType == SeeViewDrawerItem.TYPE_DIVIDER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.see_view_drawer_divider, parent, false);
            return new DividerViewHolder(v);
        } else if (viewType == SeeViewDrawerItem.TYPE_CLEVERS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.coins_desc_view_clevers, parent, false);
            return new CoinGiftViewHolder(v);
        } else if (viewType == SeeViewDrawerItem.TYPE_INVITE_FRIENDS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.see_view_drawer_invite_friends, parent, false);
            return new InviteFriendsViewHolder(v);
        }

        return null;
    }

    /**
     * STANDALONE has no branch of its own and falls back to the dialog background.
     */
    private int getBackgroundResource(BackgroundPosition position) {
        int bgResource = R.drawable.bg_question_dialog;
        if (position == BackgroundPosition.TOP) {
            bgResource = R.drawable.quiz_main_leaderboard_title_background;
        } else if (position == BackgroundPosition.MIDDLE) {
            bgResource = R.drawable.quiz_main_leaderboard_middle_background;
        } else if (position == BackgroundPosition.BOTTOM) {
            bgResource = R.drawable.quiz_main_leaderboard_footer_background;
        }
        return bgResource;
    }

    /**
     * True when the item's type matches none of the given types; with no types it is always true.
     */
    private boolean isNotOfTypes(SeeViewDrawerItem item, int... types) {
        for (int i :types) {
            if (item.getType() == i)
                return false;
        }
        return true;
    }

    /**
     * Возвращает ресурс фона для данного <code>position</code>
     * в зависимости от типов соседних элементов
     */
    protected int getItemBackground(int position, int... types) {
        // Without a list the result is 0, which setBackgroundResource treats as no background.
        if (items != null) {
            final int count = items.size();

            int bgResource = 0;

            SeeViewDrawerItem previous = null;
            SeeViewDrawerItem next = null;

            final int previousIndex = position - 1;
            final int nextIndex = position + 1;

            if (previousIndex >= 0) {
                previous = items.get(previousIndex);
            }

            if (nextIndex < count) {
                next = items.get(nextIndex);
            }

            // Picks TOP when the previous row is not of the given types but the next one is,
            // MIDDLE when both are, BOTTOM when only the previous one is, and STANDALONE when
            // neither is. A missing neighbour at either end counts as not matching. Example: a
            // text header followed by three settings that end the list gives them TOP, MIDDLE and
            // BOTTOM.
            if (previous != null) {
                if (isNotOfTypes(previous, types)) {
                    if (next != null && !isNotOfTypes(next, types)) {
                        bgResource = getBackgroundResource(BackgroundPosition.TOP);
                    } else {
                        bgResource = getBackgroundResource(BackgroundPosition.STANDALONE);
                    }
                } else {
                    if (next != null && !isNotOfTypes(next, types)) {
                        bgResource = getBackgroundResource(BackgroundPosition.MIDDLE);
                    } else {
                        bgResource = getBackgroundResource(BackgroundPosition.BOTTOM);
                    }
                }
            } else {
                if (next != null && !isNotOfTypes(next, types)) {
                    bgResource = getBackgroundResource(BackgroundPosition.TOP);
                } else {
                    bgResource = getBackgroundResource(BackgroundPosition.STANDALONE);
                }
            }

            return bgResource;
        } else {
            return 0;
        }
    }

    /**
     * The item type doubles as the view type, so onCreateViewHolder receives SeeViewDrawerItem
     * type constants.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * Replaces the list and the online boundary together and redraws every row, since the list may
     * change in length and order.
     */
    public void updateItems(int friendsStartIndex, ArrayList<SeeViewDrawerItem> items) {
        this.items = items;
        this.friendsStartIndex = friendsStartIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private enum BackgroundPosition {
        TOP,
        BOTTOM,
        MIDDLE,
        STANDALONE
    }

    class ImageHeaderViewHolder extends RecyclerView.ViewHolder {
        CleverImage image;

        public ImageHeaderViewHolder(View itemView) {
            super(itemView);
            image = (CleverImage) itemView.findViewById(R.id.image_view);
            // Scales the header image to fit inside its view without cropping.
            image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
        }
    }

    class HeaderTextViewHolder extends RecyclerView.ViewHolder {
        CleverTextView text;

        public HeaderTextViewHolder(View itemView) {
            super(itemView);
            // The layout's root view is itself the text view, so this cast needs that root type.
            text = (CleverTextView) itemView;
        }
    }

    class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Acts as its own switch listener; onBindViewHolder attaches it again after every bind.
     */
    class SettingViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        View root;
        View divider;
        Switch toggle;

        public SettingViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            divider = itemView.findViewById(R.id.divider);
            toggle = (Switch) itemView.findViewById(R.id.aswitch);
            toggle.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (listener != null) {
                // Looks up the current item by adapter position so a recycled holder reports the
                // row it shows now.
                int pos = getAdapterPosition();
                // RecyclerView reports NO_POSITION while a row is being removed or a layout is
                // pending, so the event is dropped.
                if (pos == RecyclerView.NO_POSITION) return;
                SeeViewDrawerItem item = items.get(pos);

                listener.onSettingChanged(item.getObj(), isChecked);
            }
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CleverTextView text;

        public FooterViewHolder(View itemView) {
            super(itemView);
            text = (CleverTextView) itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onFooterClicked();
            }
        }
    }

    /**
     * The greeting button and the whole row both route to onClick, which tells them apart by view
     * id.
     */
    class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CleverImage image;
        TextView text;
        View helloButton;
        View onlineBadge;
        View itemView;

        public UserViewHolder(View itemView) {
            super(itemView);
            image = (CleverImage) itemView.findViewById(R.id.image_view);
            image.applyCircleStyle();
            text = (TextView) itemView.findViewById(R.id.text);
            helloButton = itemView.findViewById(R.id.hello_button);
            helloButton.setOnClickListener(this);
            onlineBadge = itemView.findViewById(R.id.online);
            this.itemView = itemView;
            itemView.setOnClickListener(this);
        }

        /**
         * Pulses the greeting button's scale from 1 down to 0.5 and back over 400 ms; the
         * overshoot interpolator with tension 2 pushes past each end.
         */
        private void animateHello() {
            ValueAnimator anim = ValueAnimator.ofFloat(1f, 0.5f, 1f);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    helloButton.setScaleX(value);
                    helloButton.setScaleY(value);
                }
            });
            anim.setInterpolator(new OvershootInterpolator(2f));
            anim.setDuration(400);
            anim.start();
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                SeeViewDrawerItem item = items.get(pos);

                // The greeting animation runs right after the listener call, regardless of the
                // request result. A root view whose id is not main_view never reaches
                // onUserClicked.
                switch (v.getId()) {
                    case R.id.hello_button:
                        listener.onHelloClicked(item);
                        animateHello();
                        break;
                    case R.id.main_view:
                        listener.onUserClicked(((UserModel) item.getObj()));
                        break;
                }
            }
        }
    }

    /**
     * Only the exchange button is clickable; it forwards slot 0 of the coins payload.
     */
    class CoinGiftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View divider;
        TextView price;
        private CleverTextView cloversBalance;
        View lifeLayout;
        CleverButton exchangeButton;
        TextView name;

        public CoinGiftViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            price = (TextView) itemView.findViewById(R.id.price);
            cloversBalance = (CleverTextView) itemView.findViewById(R.id.clovers_balance);
            lifeLayout = itemView.findViewById(R.id.life_layout);
            exchangeButton = (CleverButton) itemView.findViewById(R.id.exchange_button);
            name = (TextView) itemView.findViewById(R.id.name);
            exchangeButton.setOnClickListener(this);
        }

        /**
         * With showTop false or a null item, the name and price keep their previous text; the life
         * layout's visibility follows showTop alone.
         */
        public void bind(CoinGiftModel item, boolean showTop) {
            if (showTop && item != null) {
                name.setText(item.getName());
                price.setText(String.valueOf(item.getPrice()));
            }
            lifeLayout.setVisibility(showTop ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                SeeViewDrawerItem viewItem = items.get(position);
                Object[] item = (Object[]) viewItem.getObj();

                listener.onCoinGiftExchange((CoinGiftModel) item[0]);
            }
        }
    }

    /**
     * The whole invite row is clickable and forwards to onInviteClicked.
     */
    class InviteFriendsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public InviteFriendsViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onInviteClicked();
            }
        }
    }

    /**
     * Implemented by SeeDrawerPresenter; every holder checks for a null listener before calling
     * it.
     */
    public interface SeeDrawerListener {
        void onFooterClicked();
        void onSettingChanged(Object obj, boolean newState);
        void onCoinGiftExchange(CoinGiftModel coin);
        void onHelloClicked(SeeViewDrawerItem item);
        void onUserClicked(UserModel user);
        void onInviteClicked();
    }
}
