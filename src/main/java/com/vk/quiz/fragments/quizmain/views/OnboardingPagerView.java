/*
 * Hosts a ViewPager of fitted images, a PagerIconsIndicator and a button, all set up once by
 * update. The adapter and the click handler both read the models list that update creates. A
 * scroll listener slides and fades the button as pages move. The indicator is shown only when the
 * list holds more than one page.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.PagerIconsIndicator;

import java.util.ArrayList;

import models.QuizGameInfoModel;
import models.onboarding.OnboardModel;

public class OnboardingPagerView extends BaseItemView implements View.OnClickListener {

    ViewPager pager;
    CleverButton button;
    PagerIconsIndicator indicator;

    ImageAdapter adapter;
    QuizGameInfoModel gameInfo;
    ArrayList<OnboardModel> models;

    public OnboardingPagerView(Context context, LayoutInflater inflater) {
        super(context);

        inflater.inflate(R.layout.quiz_main_onboarding, this, true);
        pager = (ViewPager) findViewById(R.id.view_pager);
        indicator = (PagerIconsIndicator) findViewById(R.id.indicator);
        // Indicator dots are 8dp, separated by the divider drawable.
        indicator.setViewSize(QuizUtils.dpToPx(8));
        indicator.setDivider(R.drawable.vertical_fake_divider_8);

        button = (CleverButton) findViewById(R.id.button);

        button.setOnClickListener(this);
    }

    @Override
    public void setData(QuizItem item) {
        gameInfo = (QuizGameInfoModel) item.getData()[0];
    }

    @Override
    public void update() {
        // Without game info nothing happens, and once the adapter exists, later calls return at
        // once.
        if (gameInfo == null || adapter != null) return;

        models = new ArrayList<>();

        // The indicator appears only for two or more pages; with the empty list just created, it
        // is hidden.
        indicator.setVisibility(models.size() > 1 ? View.VISIBLE : View.GONE);

        adapter = new ImageAdapter(getContext(), models);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // State kept between scroll callbacks: previousOffset gives the swipe direction and
            // previousTranslation the button's last shift, against a 60dp maximum slide.
            int translationLimit = QuizUtils.dpToPx(60);
            float previousTranslation = 0f;
            float previousOffset = 0f;
            int previousPosition = 0;

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

                final float offsetDelta = positionOffset - previousOffset;

                float newTranslation = 0;
                float newAlpha = 1;
                boolean changeText = false;

                // Over the first half of a swipe alpha falls from 1 to 0. Offset 0.25 gives alpha
                // 0.5 and a shift of -60dp + 30dp = -30dp, so the button fades while sliding left.
                if (positionOffset > 0 && positionOffset < 0.5) {//в левую сторону
                    newAlpha = 1 - (2 * positionOffset);
                    newTranslation = -translationLimit + (newAlpha * translationLimit);
                    if (offsetDelta < 0) {
                        if (previousTranslation < translationLimit) changeText = true;
                    }
                } else if (positionOffset >= 0.5 && positionOffset < 1) {//в правую сторону
                    // The second half mirrors the first: normalized goes from 0 to 1, so at offset
                    // 0.75 alpha is 0.5 and the button sits 30dp right. The jump from -60dp to
                    // +60dp at offset 0.5 happens at alpha 0, so it is not seen.
                    float normalized = (2 * positionOffset) - 1;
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

                // Moving back picks the page at position and moving forward the next one; the
                // bounds check keeps the lookup inside models.
                int index = offsetDelta <= 0 ? position : position + 1;
                if (changeText && index < models.size()) {
                    OnboardModel model = models.get(index);
                }

                previousPosition = position;
                previousTranslation = newTranslation;
                previousOffset = positionOffset;
            }

            @Override
            public void onPageSelected(final int position) {

            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        pager.setAdapter(adapter);

        int[] resourses = new int[models.size()];
        for (int i = 0; i < resourses.length; i++) {
            resourses[i] = R.drawable.bg_loader_circle;
        }
        // Binds the indicator to the pager with one loader-circle drawable per page.
        indicator.bindPager(pager, resourses);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Creates one image per model; each image view is also its own page key.
     */
    class ImageAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<OnboardModel> models;

        public ImageAdapter(Context context, ArrayList<OnboardModel> models) {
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
            image.setCleverScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            // Images are loaded for a 200dp by 200dp box and fitted whole inside it, with no
            // cropping.
            image.setResizeSize(QuizUtils.dpToPx(200), QuizUtils.dpToPx(200));

            image.loadImage(model.getImageUrl());

            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Removes exactly the view that instantiateItem added for that page.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.button:
                if (listener != null) {
                    int currentItem = pager.getCurrentItem();
                    // The current page index is checked against models before the lookup.
                    if (models != null && currentItem < models.size()) {
                        OnboardModel model = models.get(currentItem);
                    }
                }
                break;
        }
    }
}
