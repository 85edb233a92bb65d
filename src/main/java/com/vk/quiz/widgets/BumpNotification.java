/*
 * Shows a banner that slides down below the status bar in the activity's content view. It shows up
 * to two user avatars and a title chosen by how many users were passed, plays a hand animation,
 * then slides away and removes itself. Banners are queued through static state shared by all
 * instances: each show() adds its full show-and-hide time to totalDelay, which postpones the next
 * banner. A static ticker counts totalDelay down as real time passes, so a later banner waits only
 * for the time that remains. The context must be an Activity, because the constructor casts it to
 * reach the content view.
 */
package com.vk.quiz.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

import java.util.ArrayList;

import models.UserModel;

public class BumpNotification {
  /**
   * Timings in milliseconds: the wait before showing, the slide-in length, how long the banner
   * stays after its entry animation, and the slide-out length.
   */
  private int hideDelay = 3000;
  private int showDuration = 500;
  private int hideDuration = 300;
  private int showDelay = 500;

  private LottieView animation;
  private ViewGroup host;
  private int startOffset;
  private Context context;
  private View root;
  private TextView title;
  private TextView subtitle;
  private ViewGroup avatarsLayout;
  private Handler mainHandler;
  private int viewHeight;

  public BumpNotification(final Context context) {
    this.context = context;
    root = LayoutInflater.from(context).inflate(R.layout.bump_notificator, null);
    title = ((TextView) root.findViewById(R.id.title));
    subtitle = ((TextView) root.findViewById(R.id.subtitle));
    avatarsLayout = ((ViewGroup) root.findViewById(R.id.avatars_layout));
    animation = ((LottieView) root.findViewById(R.id.lottie));
    animation.setRepeatCount(1);
    animation.setAnimation(R.raw.shake_hand);

    host = ((ViewGroup) ((Activity) context).getWindow()
        .getDecorView()
        .findViewById(android.R.id.content));

    // The banner starts 140 dp above its resting place and slides down to zero.
    startOffset = QuizUtils.dpToPx(-140);

    mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Shared by every instance. The Handler is built on the thread that first calls startTicker,
   * which is the main looper here because show() posts that call through mainHandler.
   */
  static private Handler tickHandler;
  static private Runnable ticker;
  static private long tickStart;
  static private int totalDelay;

  /**
   * Records when this wait began so the ticker subtracts the real elapsed time, not a nominal 100
   * ms.
   */
  static void scheduleTick() {
    tickStart = SystemClock.uptimeMillis();
    tickHandler.postAtTime(ticker, SystemClock.uptimeMillis() + 100L);
  }

  // Counts the queued notification delay down while notifications are pending.
  private static void startTicker() {
    if (tickHandler == null) {
      tickHandler = new Handler();
    }

    // A non-null ticker means a countdown is already running, so only one ever runs. It clears
    // itself at zero so the next banner starts a fresh one.
    if (ticker == null) {
      ticker = new Runnable() {
        public void run() {
          // For example, totalDelay 4300 with a tick that lands 102 ms late leaves 4198, and ticks
          // continue until the value reaches 0 or below, where it is clamped to 0.
          long ticksPassed = SystemClock.uptimeMillis() - tickStart;
          totalDelay -= ticksPassed;
          if (totalDelay > 0) {
            scheduleTick();
          } else {

            totalDelay = 0;
            ticker = null;
          }
        }
      };
      scheduleTick();
    }
  }

  public void show(final ArrayList<UserModel> users) {
    avatarsLayout.removeAllViews();

    final int avSize = QuizUtils.dpToPx(36);
    final int sep = QuizUtils.dpToPx(22);

    final int imgPadding = QuizUtils.dpToPx(2);
    // At most two avatars. Each is 36 dp wide and placed 22 dp further right, so they overlap by
    // 14 dp.
    for (int i = 0; i < users.size() && i != 2; i++) {
      CleverImage imageView = new CleverImage(context);
      imageView.applyCircleStyle();
      imageView.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
      imageView.setBackgroundResource(R.drawable.circle_white);
      imageView.loadSmallCached(users.get(i).getPhotoMedium());
      final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(avSize, avSize);
      params.leftMargin = i * sep;
      avatarsLayout.addView(imageView, params);
    }

    if (users.size() == 0) {
      title.setText(R.string.bump_no_users_around);
      subtitle.setVisibility(View.GONE);
    } else if (users.size() == 1) {
      title.setText(
          String.format(context.getString(R.string.bump_user_around), users.get(0).getFirstName()));
    } else {
      title.setText(R.string.bump_users_around);
    }
    // Added invisible so the view can be laid out and measured before the entry animation begins.
    root.setAlpha(0);
    host.addView(root);

    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);

    layoutParams.gravity = Gravity.TOP;
    layoutParams.topMargin = (int) QuizUtils.getStatusBarHeight(root.getContext());

    root.setLayoutParams(layoutParams);
    // Waits showDelay plus whatever is still queued: the first banner starts after 500 ms, and a
    // second one shown at once waits 500 + 4300 = 4800 ms.
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        startTicker();
        // The measured height is kept so hide() can slide the banner fully off by its own height.
        viewHeight = root.getHeight();
        root.setTranslationY(startOffset);
        root.animate()
            .translationY(0)
            .alpha(1)
            .setInterpolator(new OvershootInterpolator(2))
            .setDuration(showDuration)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(final Animator animation) {
                BumpNotification.this.animation.playAnimation();
                hide();
                super.onAnimationEnd(animation);
              }
            })
            .start();
      }
    }, showDelay + totalDelay);

    // Each banner reserves 500 + 500 + 300 + 3000 = 4300 ms in the queue for later banners.
    totalDelay += (showDelay + showDuration + hideDuration + hideDelay);
  }

  /**
   * Runs on tickHandler, which already exists because startTicker ran before the entry animation.
   * The banner fades and rises for hideDuration, then is removed from the content view.
   */
  private void hide() {
    tickHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        root.animate()
            .alpha(0)
            .translationY(-viewHeight)
            .setInterpolator(new AccelerateInterpolator())
            .setDuration(hideDuration)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(final Animator animation) {
                host.removeView(root);
                host = null;
                super.onAnimationEnd(animation);
              }
            })
            .start();
      }
    }, hideDelay);
  }
}
