/*
 * Shows a full-screen bump result: users as round avatars with first names, arranged in a fixed
 * pattern chosen by how many there are, plus a running clever total and Lottie bump animations.
 * setUsers is the entry point. It appends the new users and score, then refreshes the counter and
 * bump animation at once. It also posts a task to the scroll view that reads the view's current
 * size, creates views for the new users and re-places every user through layoutAll and placeUser.
 * All sizes are derived in init from the screen width. Tapping a user opens a single OverlayDialog
 * for the model found through that view's tag.
 */
package com.vk.quiz.widgets.bump;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Vibrator;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.location.LocationController;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;
import com.vk.quiz.widgets.LottieView;

import java.util.ArrayList;

import models.UserModel;

public class SeeBumpViewFull extends FrameLayout implements OnClickListener {
    /**
     * Pixel height reserved at the top, added to a fifth of the view height to form the minimum
     * top offset in placeUser.
     */
    public static final int iconSize = QuizUtils.dpToPx(46.0f);
    CleverTextView amount;
    int cleverCount;
    View cleversLayout;
    ViewGroup container;
    /**
     * Number of user views laid out by the previous layoutAll pass. placeUser snaps views at or
     * beyond it and springs the earlier ones to their new spots.
     */
    private int lastIndex = 0;
    LottieView backgroundImage;
    LottieView bumpImage;
    OverlayDialog overlay;
    View titleLayout;
    ScrollView scrollView;
    CleverTextView title;
    Vibrator vibrator;
    ArrayList<UserModel> users;
    int userCount = 0;
    boolean megaMode = false;
    OvershootInterpolator interpolator = new OvershootInterpolator(2.0f);


    /**
     * Placeholder of 1 until computeSizes runs in init. The view fields below also stay null
     * unless location permission is held.
     */
    float avatarSize = 1;
    float padding = 1;
    Point screenSize = new Point();
    float spacing = 1;
    float userNameHeight = 1;
    int height = 0;
    int width = 0;

    public SeeBumpViewFull(Context context) {
        this(context, null);
    }

    public SeeBumpViewFull(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SeeBumpViewFull(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout and binds views only when location permission is held, otherwise the
     * view is left empty. It then fetches the screen size, derives all dimensions from it and
     * scales the background.
     */
    private void init() {
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        removeAllViews();
        if (LocationController.getCurrent().hasLocationPermission()) {
            LayoutInflater.from(getContext()).inflate(R.layout.see_bump_view_big_apple, this);
            title = (CleverTextView) findViewById(R.id.clevers_title);
            amount = (CleverTextView) findViewById(R.id.clevers_amount);
            cleversLayout = findViewById(R.id.clevers_layout);
            titleLayout = findViewById(R.id.title_layout);
            container = (ViewGroup) findViewById(R.id.layout);
            scrollView = (ScrollView) findViewById(R.id.scroll_view);

            backgroundImage = (LottieView) findViewById(R.id.bump_image_background);
            backgroundImage.setRepeatCount(0);

            bumpImage = (LottieView) findViewById(R.id.bump_image_1);
            bumpImage.setRepeatCount(0);

            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getSize(screenSize);
            // Must run after getSize fills screenSize, because every dimension derives from its
            // width.
            computeSizes();

            // Uses the padding just computed. With padding 45 this gives 382.5, the vertical gap
            // used by the grid layout in placeUser.
            spacing = padding * 8.5f;


            // Both Point fields are ints, so the ratio is truncated before 1 is added. A 1080x1920
            // screen gives 1920 / 1080 = 1, hence scale 2.
            backgroundImage.setScaleY(screenSize.y / screenSize.x + 1.0f);
            backgroundImage.setScaleX(2);

            titleLayout.setPadding(0, (int) (padding * 1.5), 0, (int) (padding * 1.5));
            cleversLayout.setPadding(0, (int) padding, 0, (int) padding);
        }
    }

    /**
     * Order matters because each value depends on the one before it. A 1080 px wide screen gives
     * avatarSize 270, padding 45 and userNameHeight 72.
     */
    private void computeSizes() {
        avatarSize = getAvatarSize();
        padding = getPadding();
        userNameHeight = getUserNameHeight();
    }

    public float getAvatarSize() {
        return screenSize.x / 4f;
    }

    public float getPadding() {
        return avatarSize / 6;
    }

    public float getUserNameHeight() {
        return padding * 1.6f;
    }

    /**
     * Resets the amount label to hidden, shrunk and 10dp lower, then animates it back with an
     * overshoot so each score increase pops in.
     */
    private void animateClevers() {
        amount.setAlpha(0);
        amount.setScale(0);
        amount.setTranslationY(QuizUtils.dpToPx(10));
        amount.animate().alpha(1)
                .translationY(0)
                .scaleX(1).scaleY(1)
                .setInterpolator(new OvershootInterpolator(2))
                .setDuration(400)
                .start();
    }

    // Positions a user view depending on how many users are shown in total.
    private void placeUser(View view, int index, int count, int placedCount) {
        // height is an int, so height / 5 is truncated. This is the minimum distance from the top
        // that the content block may start at.
        float topOffset = height / 5 + iconSize;
        float totalHeight = 0.0f;
        float scale;
        float x;
        float y;
        // One user is centred and springs to scale 1.4. Layouts with no block height keep
        // totalHeight at 0, so contentTop below is height / 2.
        if (count == 1) {
            float itemHeight = avatarSize + userNameHeight;
            scale = 1.4f;
            x = width / 2 - avatarSize / 2.0f;
            y = height / 2 - itemHeight / 2.0f;
        } else if (count == 2) {
            float itemHeight = avatarSize + userNameHeight;
            float centerX = width / 2;
            // Index 0 goes left of centre, ending padding before it. Index 1 starts padding after
            // centre.
            x = (index % 2 == 0 ? -(avatarSize + padding) : padding) + centerX;
            y = height / 2 - itemHeight / 2.0f;
            scale = 1.0f;
        } else if (count == 3) {
            // Index 2 sits centred above the pair. For 0 and 1, (index - 1) % 2 is -1 and 0, so
            // index 0 goes left and index 1 right, both padding below the middle.
            if (index != 2) {
                x = width / 2 + ((index - 1) % 2 != 0 ? -(avatarSize + padding * 2.0f) : padding * 2.0f);
                y = height / 2 + padding;
            } else {
                x = width / 2 - avatarSize / 2.0f;
                y = height / 2 - avatarSize - padding * 1.5f;
            }
            scale = 1.0f;
        } else if (count == 5) {
            float itemHeight = avatarSize + userNameHeight;
            float firstRowOffset = 0.8f * itemHeight;
            float secondRowOffset = itemHeight + firstRowOffset + padding * 2.5f;
            float blockHeight = firstRowOffset + secondRowOffset;
            switch (index) {
                case 0:
                case 1: {
                    float centerX = width / 2;
                    x = ((index - 1) % 2 != 0 ? -(avatarSize + padding * 4.0f) : padding * 4.0f) + centerX;
                    y = firstRowOffset + (height / 2 - blockHeight / 2.0f);
                    break;
                }
                case 2:
                    x = width / 2 - avatarSize / 2.0f;
                    y = height / 2 - blockHeight / 2.0f;
                    break;
                case 3:
                case 4: {
                    float centerX = width / 2;
                    x = (index % 2 == 0 ? -(avatarSize + padding * 1.65f) : padding * 1.65f) + centerX;
                    y = height / 2 - blockHeight / 2.0f + secondRowOffset;
                    break;
                }
                default:
                    x = 0.0f;
                    y = 0.0f;
                    break;
            }
            scale = 1.0f;
            totalHeight = blockHeight;
        } else {
            float itemHeight = avatarSize + userNameHeight;
            float rowHeight = spacing + userNameHeight;
            int column = index % 3;
            float rowOffset = index / 3 * rowHeight;
            // Block height grows by one rowHeight per complete row of three. With count 7 that is
            // itemHeight / 2 + 2 * rowHeight.
            totalHeight = itemHeight / 2.0f + count / 3 * rowHeight;
            if ((index >= 3 ? 2 - column : column) != 2) {
                x = width / 2 + ((index - 1) % 2 != 0 ? -(avatarSize + padding * 4.5f) : padding * 4.5f);
                y = height / 2 - totalHeight / 2.0f + rowOffset + rowHeight / 2.0f;
            } else {
                x = width / 2 - avatarSize / 2.0f;
                y = height / 2 - totalHeight / 2.0f + rowOffset;
            }
            scale = 1.0f;
        }
        float top = y - padding;
        float contentTop = height / 2 - totalHeight / 2.0f;
        // If the centred block would start above topOffset, every item is shifted down by the
        // difference so nothing overlaps the header area.
        if (contentTop < topOffset) {
            top += topOffset - contentTop;
        }
        // Child 0 of the container is the first one from the inflated layout. User views start at
        // index 1. It is stretched to at least the view height and the block height plus margins,
        // so the scroll view can reach every user.
        View childAt = this.container.getChildAt(0);
        int childHeight = childAt.getHeight();
        float minHeight = totalHeight + topOffset + avatarSize * 2.0f;
        if (childHeight < minHeight || childHeight < height) {
            int max = (int) Math.max(minHeight, height);
            childAt.getLayoutParams().height = max;
            childAt.requestLayout();
        }
        // Below 100 users, newly added views jump to their spot while existing ones spring there.
        // At 100 or more, everything is set directly with no animation.
        if (count < 100) {
            if (index >= placedCount) {
                view.setX(x);
                view.setY(top);
            } else {
                if (view.getX() != x) {
                    springAnimate(DynamicAnimation.X, view, x);
                }
                if (view.getY() != top) {
                    springAnimate(DynamicAnimation.Y, view, top);
                }
            }
            // New views are still near scale 0 from their entrance animation, so this usually
            // fires and springs them to 1, or to 1.4 for a single user.
            if (view.getScaleX() != scale) {
                springAnimate(DynamicAnimation.SCALE_X, view, scale);
                springAnimate(DynamicAnimation.SCALE_Y, view, scale);
            }
        } else {
            view.setX(x);
            view.setY(top);
            view.setScaleY(1);
            view.setScaleX(1);
        }
    }

    /**
     * Starts a spring on one property toward f. Damping ratio 0.5 is below 1, so the view
     * overshoots and bounces before settling.
     */
    private void springAnimate(DynamicAnimation.ViewProperty property, View view, float f) {
        SpringAnimation springAnimation = new SpringAnimation(view, property, f);
        springAnimation.getSpring().setStiffness(200.0f);
        springAnimation.getSpring().setDampingRatio(0.5f);
        springAnimation.start();
    }

    /**
     * Re-places every user view, skipping child 0. The previous pass's count becomes placedCount,
     * then lastIndex is updated so the next call treats today's views as already placed.
     */
    private void layoutAll() {
        this.container.setMinimumHeight(this.height);
        int childCount = this.container.getChildCount();
        for (int i = 1; i < childCount; i++) {
            placeUser(this.container.getChildAt(i), i - 1, childCount - 1, lastIndex);
        }
        lastIndex = childCount - 1;
    }

    private void setupEntranceAnimation(View view) {
        view.setScaleX(0);
        view.setScaleY(0);
        view.setRotation(30);
        springAnimate(DynamicAnimation.SCALE_X, view, 1);
        springAnimate(DynamicAnimation.SCALE_Y, view, 1);
        springAnimate(DynamicAnimation.ROTATION, view, 0);
    }

    /**
     * Builds a vertical avatar-plus-name column sized from avatarSize and userNameHeight, with the
     * name's text size in px equal to padding. It is added to the container at the centre, then
     * grows and unrotates from there before placeUser moves it.
     */
    private View createUserView(UserModel user) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        CleverImage avatar = new CleverImage(getContext());
        avatar.setBackgroundResource(R.drawable.circle_white);
        avatar.applyCircleStyle();
        avatar.loadSmallCached(user.getPhotoBig());
        linearLayout.addView(avatar, new LinearLayout.LayoutParams((int) avatarSize, (int) avatarSize));

        CleverTextView textView = new CleverTextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, padding);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        textView.setMaxLines(1);
        textView.setText(user.getFirstName());
        textView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
        linearLayout.addView(textView, new LinearLayout.LayoutParams((int) avatarSize, (int) userNameHeight));

        // LayoutParams here is FrameLayout.LayoutParams, inherited from the superclass.
        LayoutParams layoutParams = new LayoutParams((int) avatarSize, (int) (avatarSize + userNameHeight));
        container.addView(linearLayout, layoutParams);
        linearLayout.setX(width / 2 - avatarSize / 2.0f);
        linearLayout.setY(height / 2 - avatarSize / 2.0f);
        setupEntranceAnimation(linearLayout);
        linearLayout.setOnClickListener(this);
        return linearLayout;
    }

    /**
     * objArr[0] must be an ArrayList of UserModel to append, and objArr[1] an Integer added to the
     * clever total. Users accumulate across calls, and a 0 increment skips the counter pop.
     */
    public void setUsers(Object... objArr) {
        final ArrayList<UserModel> newUsers = (ArrayList) objArr[0];
        this.cleverCount += (Integer) objArr[1];

        if (users == null) {
            users = new ArrayList<UserModel>(newUsers);
        } else {
            this.users.addAll(newUsers);
        }

        int size_ = userCount;
        int size = users.size();

        if ((Integer) objArr[1] != 0) {
            animateClevers();
        }
        userCount = users.size();

        // Posted so width and height are read from the scroll view when the task runs, not at call
        // time.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                width = scrollView.getWidth();
                height = scrollView.getHeight();
                int i = 0;
                for (UserModel user : newUsers) {
                    // The tag is the user's position in the full users list, which onClick uses to
                    // look the model up again. With 3 earlier users and 2 new ones, the tags are 3
                    // and 4.
                    createUserView(user).setTag(users.size() - newUsers.size() + i);
                    i++;
                }
                layoutAll();
            }
        });

        updateBumpView();
    }

    /**
     * Shows the total and restarts the bump animation from scale 0 with an overshoot. The
     * animation is picked by total user count: 1, 2 and 3 each have their own, and any other
     * count, including 0, uses the mega one and sets megaMode.
     */
    private void updateBumpView() {
        amount.setText(QuizUtils.formatNumber(cleverCount));

        bumpImage.setScaleX(0);
        bumpImage.setScaleY(0);

        switch (users.size()) {
            case 1:
                bumpImage.setAnimation(R.raw.bump_normal);
                break;

            case 2:
                bumpImage.setAnimation(R.raw.bump_x2);
                break;

            case 3:
                bumpImage.setAnimation(R.raw.bump_x3);
                break;

            default:
                bumpImage.setAnimation(R.raw.bump_mega);
                megaMode = true;
                break;
        }

        bumpImage.playAnimation();
        bumpImage.animate()
                .scaleX(1)
                .scaleY(1)
                .setInterpolator(interpolator)
                .setDuration(400)
                .start();

        backgroundImage.setSpeed(2);
        backgroundImage.playAnimation();
    }

    /**
     * Returns whether an overlay was open. The field itself is cleared by the dismiss listener set
     * in onClick.
     */
    public boolean hideOverlay() {
        if (overlay != null) {
            overlay.close();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Only one overlay at a time. Further taps are ignored until it is dismissed.
        if (overlay != null) {
            return;
        }
        overlay = new OverlayDialog(getContext());
        overlay.setListener(new OverlayDialog.DismissListener() {
            @Override
            public void onDismissed() {
                SeeBumpViewFull.this.overlay = null;
            }
        });
        addView(overlay);
        // The tapped view's tag selects its user. The view, the scroll view and this view are
        // passed for the overlay to work with.
        overlay.show(this, view, this.scrollView, this, users.get((Integer) view.getTag()));
    }
}
