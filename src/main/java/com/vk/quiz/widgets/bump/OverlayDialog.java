/*
 * Shows a blurred overlay that lifts a tapped user cell (avatar plus name) out of a scrolling
 * list, enlarges it to the centre, and reverses the move on close. show must be called first: it
 * stores the anchor view, scroll view and user, builds the children through buildViews, and starts
 * the opening animation after layout. The getInit helpers compute the scale and position that make
 * the enlarged container cover the anchor cell, so opening starts there and closing ends there.
 * For friends, when the stored quiz model enables anytime play, a button that opens the prize
 * selector is added. When the closing blur fade ends, the overlay removes itself from its parent
 * and notifies the listener.
 */
package com.vk.quiz.widgets.bump;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.helpers.KeyValueStore;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverButton;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import models.QuizGameInfoModel;
import models.UserModel;

import ui.battle.prize.PrizeSelectorFragment;

public class OverlayDialog extends FrameLayout {
	private CleverImage avatarImage;
	private CleverTextView nameView;
	private LinearLayout avatarContainer;
	private ViewGroup anchorParent;
	private View anchorView;
	private ScrollView scrollView;
	private CleverButton playButton;

	private BlurView blurView;

	/**
	 * Set only in close and never cleared, so each instance can close once.
	 */
	private boolean dismissing;

	/**
	 * Set in buildViews as the anchor's avatar size times scaleFactor; every geometry helper
	 * divides or offsets by it.
	 */
	private float bigCircleSize;
	private float nameHeight;
	private final float scaleFactor = 1.80f;
	private final int animDuration = 500;

	/**
	 * How far the enlarged avatar is lifted to make room for the play button below it.
	 */
	private final int friendButtonOffset = QuizUtils.dpToPx(64);

	private UserModel user;

	private ImageView doneIcon;

	private DismissListener listener;

	private SceneService sceneService;

	public interface DismissListener {
		void onDismissed();
	}

	public void setListener(DismissListener listener) {
		this.listener = listener;
	}

	public OverlayDialog(Context context) {
		this(context, null);
	}

	public OverlayDialog(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OverlayDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sceneService = SceneService.getInstance();
	}

	/**
	 * Relies on show having built the children; avatarContainer, nameView and doneIcon are null
	 * before that.
	 */
	public void close() {
		if (dismissing) return;

		dismissing = true;

		// The target geometry is recomputed at close time, so any scroll since opening is
		// reflected through getScrollY.
		avatarContainer.animate().x(getInitViewPositionX()).y(getInitViewPositionY())
			.scaleY(getInitViewScaleY()).scaleX(getInitViewScaleX()).setDuration(animDuration)
			.setInterpolator(interpolator).start();

		nameView.animate().scaleY(1).scaleX(1)
			.setDuration(animDuration).setInterpolator(interpolator).start();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			avatarImage.animate().translationZ(0).setDuration(animDuration / 2)
				.setInterpolator(interpolator).start();
		}

		hidePlayButton();

		//animate stroke
		ValueAnimator anim1 = ValueAnimator.ofInt(QuizUtils.dpToPx(4), 0);
		anim1.addUpdateListener(animator -> {
			final int value = (int) animator.getAnimatedValue();
			avatarImage.setPadding(value, value, value, value);
		});
		anim1.setDuration(animDuration);
		anim1.setInterpolator(interpolator);
		anim1.start();

		doneIcon.animate().scaleY(0)
			.scaleX(0).setDuration(animDuration / 3).setStartDelay(0).setInterpolator(interpolator).start();

		// Cleanup waits for the fade to finish: the anchor cell is made visible again, the overlay
		// detaches itself, which requires its parent to be a ViewGroup, and only then is the
		// listener called.
		blurView.animate().alpha(0).setDuration(animDuration)
			.setInterpolator(interpolator).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				anchorView.setVisibility(VISIBLE);
				blurView.setBackground(null);
				((ViewGroup) OverlayDialog.this.getParent()).removeView(OverlayDialog.this);

				if (listener != null) {
					listener.onDismissed();
				}

				super.onAnimationEnd(animation);
			}
		}).start();
	}

	private void hidePlayButton() {
		// playButton stays null unless buildViews created it; translationZ is only animated on
		// Lollipop and later.
		if (playButton != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				playButton.animate()
					.setStartDelay(0)
					.setDuration(animDuration / 2)
					.setInterpolator(interpolator)
					.scaleX(0).translationZ(0).scaleY(0).start();
			} else {
				playButton.animate()
					.setStartDelay(0)
					.setDuration(animDuration / 2)
					.setInterpolator(interpolator)
					.scaleX(0).scaleY(0).start();
			}
		}
	}

	private void showDoneIcon(int delay) {
		doneIcon.animate().scaleY(1).scaleX(1).setDuration(700 / 2).setStartDelay(delay)
			.setInterpolator(new OvershootInterpolator(3)).start();
	}

	/**
	 * Top y that vertically centres the circle and name, minus padding because the container
	 * includes it. Example: height 1000, circle 180, name 40, padding 32 gives 500 - 110 - 32 =
	 * 358.
	 */
	private float getDesiredY() {
		return getHeight() / 2 - (bigCircleSize + nameHeight) / 2 - padding;
	}

	private float getInitViewScaleX() {
		// Ratio of the anchor's on-screen width to the enlarged circle; for example, a 100px
		// anchor at scale 1 with a 180px circle gives about 0.56.
		if (anchorView == null) return 0;

		return anchorView.getWidth() * anchorView.getScaleX() / bigCircleSize;
	}

	private float getInitViewPositionX() {
		if (anchorView == null) return 0;

		float posX = 0;

		// A scaled anchor is aligned through its own scaled width; otherwise half the width lost
		// by scaling the circle is subtracted. Example: scale 0.5 and a 180px circle give 45, so
		// an anchor at x 200 with padding 32 yields 123.
		if (anchorView.getScaleX() != 1) {
			final float scaledWidth = anchorView.getWidth() * anchorView.getScaleX();
			posX = (bigCircleSize - scaledWidth) / 2 - (anchorView.getWidth() - scaledWidth) / 2;
		} else {
			posX = (bigCircleSize - bigCircleSize * getInitViewScaleX()) / 2;
		}

		return anchorView.getX() - posX - padding;
	}

	private float getInitViewScaleY() {
		if (anchorView == null) return 1;

		// Height is matched against circle plus name, because the anchor cell holds both.
		return anchorView.getHeight() * anchorView.getScaleY() / (bigCircleSize + nameHeight);
	}

	private float getInitViewPositionY() {
		if (anchorView == null) return 1;

		float posY = 0;

		if (anchorView.getScaleY() != 1) {
			final float scaledHeight = anchorView.getHeight() * anchorView.getScaleY();
			posY = (bigCircleSize + nameHeight - scaledHeight) / 2 - (anchorView.getHeight() - scaledHeight) / 2;
		} else {
			posY = (bigCircleSize + nameHeight - (bigCircleSize + nameHeight) * getInitViewScaleY()) / 2;
		}

		// The anchor's y is in the scrolled content's coordinates, so the scroll offset is
		// subtracted; scrollView must be set whenever anchorView is.
		return anchorView.getY() - posY - padding - scrollView.getScrollY();
	}

	private final DecelerateInterpolator interpolator = new DecelerateInterpolator(2);

	/**
	 * anchor supplies the sizes and the blur source. view must be a ViewGroup whose first two
	 * children are a CleverImage and a CleverTextView, or the casts below fail.
	 */
	public void show(final SeeBumpViewFull anchor, final View view, ScrollView scrollView, final ViewGroup parent, final UserModel user) {
		anchorParent = parent;
		anchorView = view;
		this.scrollView = scrollView;
		this.user = user;

		buildViews(anchor);

		// Must follow buildViews, which creates blurView.
		blurView.setupWith(anchor).setFrameClearDrawable(anchor.getBackground()).setBlurAlgorithm(new RenderScriptBlur(getContext())).setBlurRadius(16f);

		// Deferred to after layout, so getWidth, getHeight and the anchor geometry are real
		// values.
		post(new Runnable() {
			@Override
			public void run() {
				final CleverImage initView_Avatar = (CleverImage) ((ViewGroup) view).getChildAt(0);
				final CleverTextView initView_Text = (CleverTextView) ((ViewGroup) view).getChildAt(1);

				avatarImage.loadSmallCached(initView_Avatar.getLastUrl());
				nameView.setText(initView_Text.getText());

				// The container is placed exactly over the cell before the cell is hidden, so the
				// swap is not visible.
				avatarContainer.setX(getInitViewPositionX());
				avatarContainer.setY(getInitViewPositionY());
				avatarContainer.setScaleX(getInitViewScaleX());
				avatarContainer.setScaleY(getInitViewScaleY());

				view.setVisibility(GONE);

				parent.buildDrawingCache();

				float posX = getWidth() / 2 - bigCircleSize / 2 - padding;
				float posY = getDesiredY();

				// For friends with a button, the avatar moves up 64dp and the button is placed
				// 32dp below the name. The button starts 40dp lower and overshoots into place
				// after half the duration, and the done icon pops in after 333 ms.
				if (user.isFriend() && playButton != null) {
					posY -= friendButtonOffset;

					final float buttonPosY = posY + bigCircleSize + nameHeight + QuizUtils.dpToPx(32);

					playButton.setTranslationY(buttonPosY + QuizUtils.dpToPx(40));
					playButton.setVisibility(VISIBLE);
					playButton.animate().alpha(1).setDuration(animDuration).setStartDelay(animDuration / 2).translationY(buttonPosY)
						.setInterpolator(new OvershootInterpolator(2)).start();

					showDoneIcon(333);
				}

				// Aligns the icon's right edge with the circle's right edge and its top with the
				// circle's top, inside the container padding.
				doneIcon.setX(posX + padding + bigCircleSize - doneIconSize);
				doneIcon.setY(padding + posY);

				avatarContainer.setVisibility(VISIBLE);
				avatarContainer.animate().x(posX).y(posY).scaleY(1).scaleX(1).setDuration(animDuration).setInterpolator(interpolator).start();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					avatarImage.animate().translationZ(QuizUtils.dpToPx(10)).setDuration(animDuration).setInterpolator(interpolator).start();
				}

				nameView.animate().scaleY(0.7f).scaleX(0.7f)
					.setDuration(animDuration).setInterpolator(interpolator).start();

				blurView.animate().alpha(1).setDuration(animDuration)
					.setInterpolator(interpolator).start();

				// Grows the avatar's padding to 4dp; close runs the same animation in reverse.
				ValueAnimator anim1 = ValueAnimator.ofInt(0, QuizUtils.dpToPx(4));
				anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						final int value = (int) animator.getAnimatedValue();
						avatarImage.setPadding(value, value, value, value);
					}
				});
				anim1.setDuration(animDuration);
				anim1.setInterpolator(interpolator);
				anim1.start();
			}
		});
	}

	private final int padding = QuizUtils.dpToPx(16);
	private final int doneIconSize = QuizUtils.dpToPx(48);
	private float avatarSize;

	private void buildViews(final SeeBumpViewFull anchor) {

		blurView = new BlurView(getContext());
		blurView.setAlpha(0);
		// The first tap clears the listener before closing, and close is also guarded by
		// dismissing.
		blurView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				blurView.setOnClickListener(null);
				close();
			}
		});

		addView(blurView);

		// The button exists only if the stored quiz_model is a QuizGameInfoModel with anytime play
		// enabled; otherwise every playButton branch is skipped.
		Object model = KeyValueStore.getInstance().get("quiz_model");

		if (model instanceof QuizGameInfoModel) {
			QuizGameInfoModel gameInfo = (QuizGameInfoModel) model;

			if (gameInfo.isAnytimeEnabled()) {
				playButton = new CleverButton(getContext());
				playButton.setFill(CleverButton.Fill.YellowBig);
				playButton.setText(R.string.play_battle_game);
				playButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
				playButton.setVisibility(GONE);
				playButton.setAlpha(0);
				playButton.setAllCaps(false);
				playButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					playButton.setTranslationZ(QuizUtils.dpToPx(2));
				}

				playButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startBattle();
					}
				});

				// Only horizontal placement comes from the layout params; the vertical position is
				// set by translationY in show.
				LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, QuizUtils.dpToPx(44));
				params.gravity = Gravity.CENTER_HORIZONTAL;
				addView(playButton, params);
			}
		}

		// The text size, avatar and name height are all multiplied by the same 1.8 factor, so a
		// 100px avatar becomes a 180px circle and the enlarged cell keeps the anchor's
		// proportions.
		final float txtSize = anchor.getPadding() * scaleFactor;

		avatarSize = anchor.getAvatarSize();
		bigCircleSize = avatarSize * scaleFactor;
		nameHeight = anchor.getUserNameHeight() * scaleFactor;

		avatarContainer = new LinearLayout(getContext());
		avatarContainer.setOrientation(LinearLayout.VERTICAL);

		avatarImage = new CleverImage(getContext());
		avatarImage.setBackgroundResource(R.drawable.circle_white);
		avatarImage.applyCircleStyle();
		avatarContainer.addView(avatarImage, new LinearLayout.LayoutParams((int) bigCircleSize, (int) bigCircleSize));

		nameView = new CleverTextView(getContext());
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
		nameView.setTextColor(0xFFFFFFFF);
		nameView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		nameView.setMaxLines(1);
		nameView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
		avatarContainer.addView(nameView, new LinearLayout.LayoutParams((int) bigCircleSize, (int) nameHeight));

		doneIcon = new ImageView(getContext());

		avatarContainer.setVisibility(GONE);
		avatarContainer.setPadding(padding, padding, padding, padding);
		avatarContainer.setClipToPadding(false);
		// The container's size includes padding on both sides, and because clipping to padding is
		// off, its children can draw into that margin.
		addView(avatarContainer, new LayoutParams((int) bigCircleSize + padding * 2, (int) (bigCircleSize + nameHeight) + padding * 2));

		doneIcon.setBackgroundResource(R.drawable.circle_blue_stroke);
		doneIcon.setImageResource(R.drawable.ic_done_white_24dp);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			doneIcon.setTranslationZ(QuizUtils.dpToPx(10));
		}

		doneIcon.setScaleType(ImageView.ScaleType.CENTER);
		doneIcon.setAlpha(1f);
		// Starts collapsed; only showDoneIcon, called for friends with a button, scales it up.
		doneIcon.setScaleX(0);
		doneIcon.setScaleY(0);
		addView(doneIcon, new LayoutParams(doneIconSize, doneIconSize));
	}

	private void startBattle() {
		// Guards against startBattle running before show has stored a user.
		if (user == null) return;

		PrizeSelectorFragment.Companion.open(user, null, false);
		// After opening the prize selector for this user, the fragment tagged BUMP_FRAGMENT is
		// removed.
		SceneService.getInstance().killFragments(new String[]{"BUMP_FRAGMENT"});
	}
}
