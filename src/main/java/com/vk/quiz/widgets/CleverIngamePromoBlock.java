/*
 * A clickable promo card inflated from sq_ingame_promo and filled by setData from a PromoAction.
 * It shows a title, text, an optional prize line, a remote icon through CleverImage, and a tinted
 * card background. The default text colours and arrow filter are captured once at binding, so
 * setData can restore them whenever data asks for the defaults. A click opens the action data as a
 * URL once data with an action type is set.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

import java.util.Locale;

import models.PromoAction;

public class CleverIngamePromoBlock extends FrameLayout implements View.OnClickListener {
    TextView titleView;
    TextView textView;
    TextView prizeView;
    CleverImage image;
    View cardView;
    ImageView arrowView;

    /**
     * Snapshots taken right after inflation. Restoring them undoes the text_primary colouring
     * applied by an earlier setData.
     */
    private ColorStateList defaultTextColors;
    private ColorStateList defaultTitleColors;
    private ColorStateList defaultPrizeColors;
    private ColorFilter defaultArrowFilter;

    PromoAction promoAction;

    public CleverIngamePromoBlock(Context context) {
        super(context);
        bindViews();
    }

    public CleverIngamePromoBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public CleverIngamePromoBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews();
    }

    private void bindViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.sq_ingame_promo, this);
        image = (CleverImage) v.findViewById(R.id.image_view);
        titleView = (TextView) v.findViewById(R.id.title);
        textView = (TextView) v.findViewById(R.id.text);
        prizeView = (TextView) v.findViewById(R.id.prize);
        cardView = v.findViewById(R.id.news_card);
        arrowView = (ImageView) v.findViewById(R.id.arrow);
        defaultTextColors = textView.getTextColors();
        defaultTitleColors = titleView.getTextColors();
        defaultPrizeColors = prizeView.getTextColors();
        defaultArrowFilter = arrowView.getColorFilter();
        setOnClickListener(this);
    }

    public void setData(PromoAction data) {
        promoAction = data;
        titleView.setText(data.getTitle());
        textView.setText(data.getText());
        // Example: a prize of 50 shows "+ 50"; a prize of 0 or below hides the line entirely.
        if (data.getPrize() > 0) {
            prizeView.setText(String.format(Locale.getDefault(), "+ %d", data.getPrize()));
            prizeView.setVisibility(VISIBLE);
        } else {
            prizeView.setVisibility(GONE);
        }
        image.loadImage(data.getIcon());
        Drawable drawable = cardView.getBackground();
        // MULTIPLY blends the background colour with the card's own drawable instead of replacing
        // it.
        drawable.setColorFilter(data.getBackgroundColor(), PorterDuff.Mode.MULTIPLY);
        // Any text colour other than -1 switches the text and arrow to the app's text_primary
        // colour, not to the value itself. -1 restores the snapshots.
        if (data.getTextColor() != -1) {
            int textColor = ContextCompat.getColor(getContext(), R.color.text_primary);
            textView.setTextColor(textColor);
            titleView.setTextColor(textColor);
            prizeView.setTextColor(textColor);
            arrowView.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        } else {
            textView.setTextColor(defaultTextColors);
            titleView.setTextColor(defaultTitleColors);
            prizeView.setTextColor(defaultPrizeColors);
            arrowView.setColorFilter(defaultArrowFilter);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before setData, or on actions without a type, do nothing.
        if (promoAction != null && promoAction.getActionType() != null) {
            QuizUtils.openUrl(getContext(), promoAction.getActionData());
        }
    }
}
