/*
 * Shows onboarding banners from the game info in a ViewPager where the neighbouring pages peek in,
 * with one action button laid over it. The constructor derives banner sizes from the screen width.
 * update builds the page list once, padding it with copies of the edge pages so the pager can loop
 * without end. A scroll listener fades and slides the button between pages and swaps its text to
 * the page being approached. Taps on the current banner or on the button pass that page's action
 * to the item listener through openActionAt.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;

import java.util.ArrayList;

import models.QuizGameInfoModel;
import models.onboarding.OnboardModel;

public class OnboardingBannerView extends BaseItemView implements View.OnClickListener {

    ViewPager pager;
    CleverButton button;
    /**
     * Non-null once update has built the pages; update treats it as a marker so the build runs
     * only once.
     */
    BannerAdapter adapter;
    QuizGameInfoModel gameInfo;
    /**
     * Page list shown by the pager: the onboard models with wrap-around copies at both ends.
     * BannerAdapter holds the same list, so pager indexes, image tags and openActionAt all refer
     * to it.
     */
    ArrayList<OnboardModel> models;

    /**
     * Banner pixel size, computed once in the constructor from the screen width; BannerAdapter
     * reads it to size each image.
     */
    int bannerWidth;
    int bannerHeight;

    public OnboardingBannerView(Context context, LayoutInflater inflater) {
        super(context);

        inflater.inflate(R.layout.quiz_main_onboarding_banners, this, true);
        pager = (ViewPager) findViewById(R.id.view_pager);

        button = (CleverButton) findViewById(R.id.button);
        button.setOnClickListener(this);
        button.setFill(CleverButton.Fill.Yellow);
        button.setTextColor(ContextCompat.getColor(context, (R.color.text_primary)));

        setPadding(0, 0, 0, 0);

        // The context must be an Activity, because the display size is read from its window
        // manager; width is the display width in pixels.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Example for a 1080px-wide screen at density 3: side padding 1080/11.428 = 94, banner
        // height 1080/2.352 = 459, banner width 1080 - 2*94 = 892, pager height 48 + 459 + 12 =
        // 519.
        int horizontalPadding = (int) (width / 11.428f);
        int topPadding = QuizUtils.dpToPx(16);
        int bottomPadding = QuizUtils.dpToPx(4);
        int bannerHeight = (int) (width / 2.352f);

        this.bannerWidth = width - (horizontalPadding * 2);
        this.bannerHeight = bannerHeight;

        ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
        layoutParams.height = topPadding + bannerHeight + bottomPadding;
        pager.requestLayout();

        // With clipping off, neighbouring pages are drawn inside the side padding, so parts of the
        // previous and next banners stay visible beside the current one, 8dp apart.
        pager.setClipToPadding(false);
        pager.setPageMargin(QuizUtils.dpToPx(8));
        pager.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);

        FrameLayout.LayoutParams buttonLayoutParams = ((FrameLayout.LayoutParams) button.getLayoutParams());
        // The bottom margin is the bottom padding plus bannerHeight/8.5, which is 12 + 54 = 66px
        // in the example above.
        buttonLayoutParams.setMargins(0, 0, 0, (int) (bottomPadding + (bannerHeight / 8.5)));

        // setElevation exists only from Lollipop on, so older devices get no button shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setElevation(QuizUtils.dpToPx(3));
        }
    }

    @Override
    public void setData(QuizItem item) {
        gameInfo = (QuizGameInfoModel) item.getData()[0];
    }

    @Override
    public void update() {

        // Nothing is built without onboard models, and once adapter exists, later calls return
        // here. Data that changes after the first build therefore never reaches the pager.
        if (gameInfo == null || gameInfo.getOnboardModels() == null || gameInfo.getOnboardModels().size() <= 0 || adapter != null)
            return;

        models = new ArrayList<>();
        // The list is copied so the wrap-around entries added below leave the game info's own list
        // unchanged.
        models.addAll(gameInfo.getOnboardModels());
        // A single model is doubled here. The non-empty check above keeps this from recursing
        // without end.
        ensureMinimumPages();

        // The branch follows the source size. A source of [A,B,C] becomes [B,C,A,B,C,A,B]: the
        // last two pages are prepended and the first two appended, so each edge copy mirrors a
        // real page. A single source A ends as [A,A,A,A].
        if (gameInfo.getOnboardModels().size() > 1) {
            models.add(0, gameInfo.getOnboardModels().get(gameInfo.getOnboardModels().size() - 1));
            models.add(0, gameInfo.getOnboardModels().get(gameInfo.getOnboardModels().size() - 2));
            models.add(gameInfo.getOnboardModels().get(0));
            models.add(gameInfo.getOnboardModels().get(1));
        } else {
            models.add(gameInfo.getOnboardModels().get(0));
            models.add(gameInfo.getOnboardModels().get(0));
        }

        adapter = new BannerAdapter(getContext(), models);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // State kept between scroll callbacks: previousOffset gives the swipe direction,
            // previousTranslation holds the button's last shift, and translationLimit is the 60dp
            // maximum slide.
            int translationLimit = QuizUtils.dpToPx(60);
            float previousTranslation = 0f;
            float previousOffset = 0f;
            int previousPosition = 0;

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

                // Positive while moving toward the next page, negative while moving back toward
                // position.
                final float offsetDelta = positionOffset - previousOffset;

                float newTranslation = 0;
                float newAlpha = 1;
                boolean changeText = false;

                // In this band alpha falls to 0 by offset one third. At offset 0.2, alpha is 1 -
                // 0.6 = 0.4 and the shift is -60dp + 24dp = -36dp, so the button fades while
                // sliding left.
                if (positionOffset > 0 && positionOffset < 0.5) {//в левую сторону
                    newAlpha = 1 - (3 * positionOffset);
                    newTranslation = -translationLimit + (newAlpha * translationLimit);
                    if (offsetDelta < 0) {
                        if (previousTranslation < translationLimit) changeText = true;
                    }
                } else if (positionOffset >= 0.5 && positionOffset < 1) {//в правую сторону
                    // normalized is 0 at offset two thirds and 1 at offset 1. At 0.9, alpha is 0.7
                    // and the button sits 60dp - 42dp = 18dp right of its place, sliding in from
                    // the right.
                    float normalized = (3 * positionOffset) - 2;
                    newTranslation = translationLimit - (normalized * translationLimit);
                    newAlpha = normalized;
                    if (offsetDelta > 0) {
                        if (newTranslation > previousTranslation) changeText = true;
                    }
                } else if (positionOffset == 0) {
                    newTranslation = 0;
                    changeText = true;
                    button.setTranslationX(newTranslation);
                }

                button.setTranslationX(newTranslation);
                button.setAlpha(newAlpha);

                if (changeText) {
                    // Moving back uses the page at position and moving forward uses the page after
                    // it, so the text matches the page being approached.
                    OnboardModel model = models.get(offsetDelta <= 0 ? position : position + 1);
                    setButtonText(model);
                }

                previousPosition = position;
                previousTranslation = newTranslation;
                previousOffset = positionOffset;


                // With [B,C,A,B,C,A,B], count is 7 and totalSize 5. Settling on index 1 (C), or
                // any scroll at index 0, jumps to index 4, the other C. Reaching index 5 (A) jumps
                // to index 2. The jumps run without animation, so the same banner stays on screen.
                int totalSize = pager.getAdapter().getCount() - 2;

                // Бесконечная прокрутка: с крайних страниц переходим на такую же страницу в середине списка
                if (position <= 1) {
                    if (positionOffset == 0 || position == 0) {
                        pager.setCurrentItem(pager.getAdapter().getCount() - 3, false);
                    }
                } else if (position >= totalSize) {
                    pager.setCurrentItem(2, false);
                }
            }

            @Override
            public void onPageSelected(final int position) {

            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        pager.setAdapter(adapter);
        // The limit exceeds the page count, so the pager keeps every page alive and never destroys
        // and re-creates one while looping.
        pager.setOffscreenPageLimit(models.size() + 2);
        // Index 2 is the first real page, right after the two prepended copies; the button text
        // for it is set directly.
        pager.setCurrentItem(2, false);
        setButtonText(models.get(pager.getCurrentItem()));

        int[] resourses = new int[models.size()];
        for (int i = 0; i < resourses.length; i++) {
            resourses[i] = R.drawable.bg_loader_circle;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // 555 is the id every banner image gets in instantiateItem, and its tag is its adapter
        // index. A tap on a non-current banner goes to pager.setCurrentItem; only the current banner opens its
        // action.
        if (id == 555) {
            int position = (int) v.getTag();
            if (pager.getCurrentItem() != position) {
                pager.setCurrentItem(position, true);
            } else if (listener != null) {
                openActionAt(position);
            }
        } else {
            switch (id) {
                case R.id.button:
                    if (listener != null) {
                        // The button acts for the page currently selected in the pager.
                        openActionAt(pager.getCurrentItem());
                    }
                    break;
            }
        }
    }

    private void ensureMinimumPages() {
        // Appends the whole source list again until at least two entries exist.
        if (models.size() < 2) {
            models.addAll(gameInfo.getOnboardModels());
            ensureMinimumPages();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setButtonText(OnboardModel model) {
        // The button appears only for pages whose action carries button text; a page with no
        // action or no text hides it.
        boolean visible = model.getAction() != null && model.getAction().getButtonText() != null;
        if (visible) {
            button.setText(model.getAction().getButtonText());
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void openActionAt(int page) {
        // An index past the end, or a page without an action, does nothing. Callers check that
        // listener is non-null first, and the action's type goes out as the action name, with the
        // action itself as payload.
        if (models != null && page < models.size()) {
            OnboardModel model = models.get(page);
            if (model.getAction() != null)
                listener.onItemAction(getViewType(), model.getAction().getType(), model.getAction());
        }
    }

    /**
     * Builds one rounded banner image per entry of the shared page list; each image view is also
     * its own page key.
     */
    class BannerAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<OnboardModel> models;

        public BannerAdapter(Context context, ArrayList<OnboardModel> models) {
            this.models = models;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return models == null ? 0 : models.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            OnboardModel model = models.get(position);
            CleverImage image = new CleverImage(context);

            // Every banner is loaded at the banner size from the constructor and center-cropped to
            // fill it.
            image.setResizeSize(bannerWidth, bannerHeight);
            image.setCleverScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            image.setBackgroundResource(R.drawable.bg_white_rounded_28);
            // On Lollipop and later the image is clipped to the outline of its rounded background
            // and gets a 2dp shadow; older versions use setRadius with 28dp instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                image.setElevation(QuizUtils.dpToPx(2));
                image.setClipToOutline(true);
            } else {
                image.setRadius(QuizUtils.dpToPx(28));
            }

            image.loadImage(model.getImageUrl());
            // Id 555 and the position tag let onClick tell banner taps from button taps and find
            // the tapped page.
            image.setId(555);
            image.setTag(position);
            image.setOnClickListener(OnboardingBannerView.this);

            // The pressed-state foreground, available from Marshmallow, is set only on banners
            // that have an action but no button text, since no button is shown for them.
            if (model.getAction() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (model.getAction().getButtonText() == null) {
                        image.setForeground(ContextCompat.getDrawable(context, R.drawable.quiz_main_background_selector));
                    } else {
                        image.setForeground(null);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) image.setForeground(null);
            }

            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the view itself as the key, so an identity comparison is
            // enough.
            return view == o;
        }
    }
}
