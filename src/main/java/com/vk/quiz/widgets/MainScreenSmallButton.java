/*
 * Builds a small main-screen button in code: a 68dp square frame with a round icon and a count
 * badge, above a one-line title. init creates and adds all views once from every constructor, and
 * setContent and setNotificationsCount change them later. The views are kept in fields so those
 * setters can reach them.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

public class MainScreenSmallButton extends LinearLayout {

    private ImageView icon;
    private CleverTextView title;
    private CleverTextView badge;

    public MainScreenSmallButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public MainScreenSmallButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MainScreenSmallButton(Context context) {
        super(context);

        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        FrameLayout frameLayout = new FrameLayout(getContext());

        // create & add icon frame
        icon = new ImageView(getContext());
        // The 8dp padding on a 48dp icon leaves a 32dp area for the image, which CENTER_INSIDE
        // scales down into.
        icon.setPadding(
                QuizUtils.dpToPx(8),
                QuizUtils.dpToPx(8),
                QuizUtils.dpToPx(8),
                QuizUtils.dpToPx(8));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        FrameLayout.LayoutParams someParams = new FrameLayout.LayoutParams(QuizUtils.dpToPx(48), QuizUtils.dpToPx(48));
        // The icon sits at the bottom centre of the 68dp frame, raised 8dp, which leaves room
        // above it for the badge.
        someParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        someParams.setMargins(0, 0, 0, QuizUtils.dpToPx(8));
        frameLayout.addView(icon, someParams);

        // create & add badge
        badge = new CleverTextView(getContext());
        badge.setTextSize(12);
        badge.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundResource(R.drawable.circle_red);
        // INVISIBLE keeps the badge's space in the frame, so showing or hiding it does not move
        // the icon.
        badge.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(QuizUtils.dpToPx(24), QuizUtils.dpToPx(24));
        // With no vertical bits, FrameLayout places the 24dp badge at the top right corner of the
        // frame.
        badgeParams.gravity = Gravity.RIGHT;
        frameLayout.addView(badge, badgeParams);
        LayoutParams frameParams = new LayoutParams(QuizUtils.dpToPx(68), QuizUtils.dpToPx(68));
        addView(frameLayout, frameParams);

        // create & add text
        title = new CleverTextView(getContext());
        title.setTextColor(Color.WHITE);
        title.setTextSize(12);
        // Long titles stay on one line and end in an ellipsis.
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(Live.getTypeface(Live.FontType.TYPE_BOLD));
        title.setGravity(Gravity.CENTER);
        addView(title);

        // Elevation exists only from Lollipop, so older devices draw the icon and badge flat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon.setElevation(QuizUtils.dpToPx(2));
            badge.setElevation(QuizUtils.dpToPx(2));
        }
    }

    /**
     * All three arguments are resource ids: a string for the title, and drawables for the icon
     * image and its background.
     */
    public void setContent(int titleId, int imageId, int backgroundId) {
        title.setText(getContext().getString(titleId));
        icon.setImageResource(imageId);
        icon.setBackgroundResource(backgroundId);
    }

    public void setNotificationsCount(int count) {
        // Zero hides the badge; 1 to 9 show the digit, and 10 or more show a fixed symbol instead
        // of a number.
        if (count == 0)
            badge.setVisibility(View.INVISIBLE);
        else {
            badge.setText(count < 10 ? String.valueOf(count) : "\u221e");
            badge.setVisibility(View.VISIBLE);
        }
    }
}
