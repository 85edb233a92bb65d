/*
 * Binds a list of CoinGiftModel entries to RecyclerView rows for the shop page. The owner passes
 * the list and a click listener to the constructor, then swaps the list with setGifts or flips the
 * friend-help flag with setFriendHelpEnabled; each setter redraws every row. Each row shows the
 * gift's name, description and image, and its trade button changes look for gift id 50 while the
 * flag is on. Taps on a row or its button go back to the listener with the gift at the holder's
 * current position.
 */
package com.vk.quiz.fragments.see.pages.shop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.quiz.R;
import com.vk.quiz.widgets.CleverImage;

import java.util.List;

import models.CoinGiftModel;

public class ShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    protected List<CoinGiftModel> gifts;
    protected OnGiftClickListener listener;

    /**
     * Three view-type codes are declared, but getItemViewType returns viewTypeGift for every
     * position, so each row is built as a GiftViewHolder.
     */
    protected int viewTypeNone = 0;
    protected int viewTypeGift = 1;
    protected int viewTypeDivider = 2;
    private boolean friendHelpEnabled = false;

    public static interface OnGiftClickListener {
        public void onGiftClick(CoinGiftModel gift);
    }

    public ShopAdapter(Context context, List<CoinGiftModel> gifts, OnGiftClickListener listener) {
        this.gifts = gifts;
        this.context = context;
        this.listener = listener;
    }

    public void setGifts(List<CoinGiftModel> gifts) {
        this.gifts = gifts;
        notifyDataSetChanged();
    }

    public void setFriendHelpEnabled(boolean enabled){
        this.friendHelpEnabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The gift is fetched before the holder type is checked, so the list must be non-null and
        // position inside its bounds.
        CoinGiftModel gift  = gifts.get(position);

        if(holder instanceof GiftViewHolder){
            GiftViewHolder giftHolder = (GiftViewHolder)holder;
            giftHolder.titleView.setText(gift.getName());
            giftHolder.subtitleView.setText(gift.getDescription());
            String imagePath = gift.getImage();
            // Clearing first keeps a recycled holder from still showing the previous gift's
            // picture when this gift's image path is null or empty.
            giftHolder.imageView.clearImage();
            if(!TextUtils.isEmpty(imagePath)) {
                giftHolder.imageView.loadImage(imagePath);
            }

            // Only gift id 50 with friend help enabled gets the green done look; every other case,
            // including id 50 with the flag off, resets to the orange add look so recycled rows
            // don't keep it.
            if(gift.getId() == 50 && friendHelpEnabled){
                giftHolder.tradeButton.setBackgroundResource(R.drawable.circle_shitty_green);
                giftHolder.tradeButton.setImageResource(R.drawable.ic_done_white_24dp);
            } else {
                giftHolder.tradeButton.setBackgroundResource(R.drawable.circle_orange);
                giftHolder.tradeButton.setImageResource(R.drawable.ic_add_white_16dp);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == viewTypeGift) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_adapter_item_shop_page, parent, false);
            return new GiftViewHolder(view);
        } else if(viewType == viewTypeDivider) {
            return new DividerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.coins_adapter_divider, parent, false));
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypeGift;
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }


    class GiftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View rootView;
        TextView titleView, subtitleView, prizeView;
        CleverImage imageView;
        ImageView tradeButton;
        View dividerView;
        View buttonLayout;

        public GiftViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView)itemView.findViewById(R.id.title);
            subtitleView = (TextView)itemView.findViewById(R.id.subtitle);
            prizeView = (TextView)itemView.findViewById(R.id.prize);
            imageView = (CleverImage) itemView.findViewById(R.id.image_view);
            tradeButton = (ImageView)itemView.findViewById(R.id.trade_button);
            dividerView = itemView.findViewById(R.id.divider);
            buttonLayout = itemView.findViewById(R.id.button_layout);
            // The trade button and the whole row share one handler, so either tap reports the same
            // gift.
            tradeButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
            imageView.setCleverScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        }

        @Override
        public void onClick(View v) {
            if(listener == null) return;
            // Adapter position is used so the gift comes from the current list.
            int position = getAdapterPosition();

            // NO_POSITION comes back while the holder is not bound to a current item, such as
            // between a data change and the next layout pass; such taps are dropped.
            if(listener != null && position != RecyclerView.NO_POSITION) {
                listener.onGiftClick(gifts.get(position));
            }
        }
    }

    class DividerViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public DividerViewHolder(View view){
            super(view);

            // The divider layout's root view is cast directly, so it must be a TextView.
            textView = (TextView) view;
        }
    }
}
