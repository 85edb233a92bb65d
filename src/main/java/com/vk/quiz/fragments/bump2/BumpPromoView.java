/*
 * Builds a full-screen promo page entirely in code: a vertical column holds a Lottie animation, a
 * bold title, a dimmed description and two feature rows, each an icon beside a title and a
 * description. A yellow continue button is pinned near the bottom on top of that column. Pressing
 * it moves the enclosing pager to its second page. The three static sizes are read once when the
 * class loads and are shared by the page and its rows. iconSize sets the row icon, the row height
 * and the side margins at the same time.
 */
package com.vk.quiz.fragments.bump2;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverTextView;
import com.vk.quiz.widgets.CleverViewPager;
import com.vk.quiz.widgets.CleverYellowButton;
import com.vk.quiz.widgets.LottieView;

public class BumpPromoView extends FrameLayout{

    /**
     * One value drives the outer row margins, the icon square, the text indent and the fixed row
     * height in onMeasure, so changing it resizes all of them together.
     */
    private static int iconSize = QuizUtils.getDimensionPixels(R.dimen.bump_desc_size);
    private static int itemSpacing = QuizUtils.dpToPx(24f);
    private static int textStartPadding = QuizUtils.dpToPx(12f);
    CleverYellowButton continueButton;

    public BumpPromoView(Context context) {
        super(context);

        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);

        LottieView animationView = new LottieView(context);
        animationView.setAnimation(R.raw.shake_hand);
        // Width -1 is MATCH_PARENT, and the height is the fixed animation dimension rather than
        // the animation's own size.
        contentContainer.addView(animationView, new LinearLayout.LayoutParams(-1, QuizUtils.getDimensionPixels(R.dimen.bump_top_animation)));

        CleverTextView titleView = new CleverTextView(context);
        // COMPLEX_UNIT_PX is needed because getDimensionPixels already returns pixels. The
        // one-argument setTextSize would treat the number as sp and scale it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, QuizUtils.getDimensionPixels(R.dimen.bump_top_title_size));
        titleView.setText(R.string.bumping);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        contentContainer.addView(titleView, new LinearLayout.LayoutParams(-1, -2));

        CleverTextView descriptionView = new CleverTextView(context);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setTextColor(0xFFFFFFFF);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, QuizUtils.getDimensionPixels(R.dimen.bump_top_desc_size));
        descriptionView.setAlpha(0.8f);
        descriptionView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
        descriptionView.setPadding(0, QuizUtils.dpToPx(4f), 0, 0);
        descriptionView.setText(R.string.bumping_promo_desc);
        contentContainer.addView(descriptionView, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both rows are inset by iconSize on the left and right. The first row also gets iconSize
        // above it to separate it from the description, while the second row uses the 24dp
        // itemSpacing instead.
        itemParams.setMargins(iconSize, iconSize, iconSize, 0);
        BumpFeatureView playersView = new BumpFeatureView(context);
        playersView.setContent(R.drawable.ic_emoji_tsom, getContext().getString(R.string.meet_players), getContext().getString(R.string.bump_clever_desc_1));
        contentContainer.addView(playersView, itemParams);

        LinearLayout.LayoutParams cleverParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cleverParams.setMargins(iconSize, itemSpacing, iconSize, 0);
        BumpFeatureView cleverView = new BumpFeatureView(context);
        cleverView.setContent(R.drawable.coin_28, getContext().getString(R.string.clever_to_bump), getContext().getString(R.string.bump_clever_desc_2));
        contentContainer.addView(cleverView, cleverParams);

        // The column fills the whole frame. The button is added after it, so it is drawn on top
        // and can overlap the column's lower content.
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(-1, -1);
        addView(contentContainer, lp2);

        continueButton = new CleverYellowButton(context);
        continueButton.setText(R.string.continue_text);
        continueButton.setTextSize(17F);
        continueButton.setPadding(QuizUtils.dpToPx(18f), QuizUtils.dpToPx(8f), QuizUtils.dpToPx(18f), QuizUtils.dpToPx(8f));
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextPage();
            }
        });
        // Bottom-center gravity with a 42dp bottom margin keeps the button at a fixed distance
        // above the page's bottom edge, however tall the column's content is.
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        buttonParams.setMargins(0, 0, 0, QuizUtils.dpToPx(42f));
        addView(continueButton, buttonParams);
    }

    /**
     * It needs the grandparent of this view to be a CleverViewPager. If the view is detached or
     * placed anywhere else, the press does nothing. When it does act, it always selects index 1,
     * whatever page this view occupies.
     */
    private void goToNextPage() {
        ViewParent parent = getParent();
        if (parent != null && parent.getParent() instanceof CleverViewPager) {
            ((CleverViewPager) parent.getParent()).setCurrentItem(1);
        }
    }

    /**
     * A fixed-height row with the icon in an iconSize square at the top left. The text column
     * starts iconSize plus textStartPadding from the left edge; for instance, a 40px icon and 12dp
     * at density 2 (24px) put the text at 64px.
     */
    private class BumpFeatureView extends FrameLayout {
        private final ImageView iconView;
        private final CleverTextView titleView;
        private final CleverTextView descriptionView;

        public BumpFeatureView(Context context) {
            super(context);
            iconView = new ImageView(context);
            // CENTER_INSIDE shrinks icons larger than the square but never enlarges small ones.
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LayoutParams lp = new LayoutParams(iconSize, iconSize);
            addView(iconView, lp);

            titleView = new CleverTextView(context);
            // The one-argument setTextSize takes sp, unlike the page title, which is sized in
            // pixels.
            titleView.setTextSize(16);
            titleView.setTextColor(0xFFFFFFFF);
            titleView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));

            LinearLayout textContainer = new LinearLayout(context);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setPadding(textStartPadding, 0, 0, 0);
            textContainer.addView(titleView, new LinearLayout.LayoutParams(-1, -2));

            descriptionView = new CleverTextView(context);
            descriptionView.setTextColor(0xFFFFFFFF);
            descriptionView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
            descriptionView.setTextSize(14);
            descriptionView.setPadding(0, QuizUtils.dpToPx(2f), 0, 0);
            descriptionView.setAlpha(0.6f);
            textContainer.addView(descriptionView, new LinearLayout.LayoutParams(-1, -2));

            LayoutParams textLP = new LayoutParams(-1, -1);
            textLP.setMargins(iconSize, 0, 0, 0);
            addView(textContainer, textLP);
        }

        /**
         * Returns the row itself so calls can chain. Until it is called, the row shows no icon and
         * empty text.
         */
        public BumpFeatureView setContent(int iconRes, String title, String description) {
            iconView.setImageResource(iconRes);
            titleView.setText(title);
            descriptionView.setText(description);
            return this;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Forces the width to whatever size the parent offers and the height to exactly
            // iconSize, whatever the text needs. For example, offered AT_MOST 1080 wide, the row
            // measures 1080 by iconSize, and a longer description does not make the row taller.
            super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        }
    }
}
