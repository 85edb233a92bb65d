/*
 * Builds an AppCompat AlertDialog from a custom layout with a title, a message, a link, an icon,
 * up to three text buttons, a timed progress button and a slot for a caller's view. DialogBuilder
 * gathers settings through chained setters. Its create() constructs one wrapper with the chosen
 * style, cancelability and dim options, then calls bind() to copy every gathered value into the
 * views and hide the pieces left empty. The link and each text button pass a fixed result code to
 * their callback and then dismiss the dialog. show() displays the dialog and starts the progress
 * countdown only when bind stored a positive duration.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;

public class AlertDialogWrapper {
  private final AlertDialog dialog;
  /**
   * Stays 0 unless bind sees progress text and a non-zero duration; show() starts the countdown
   * only when this is above 0, so a negative duration shows the button but never runs it.
   */
  private long progressDuration = 0L;
  private final TextView positiveButton;
  private final ImageButton closeButton;
  private final TextView neutralButton;

  private final TextView negativeButton;
  private final TextView textView;
  private final TextView titleView;
  private final TextView linkView;
  private final CleverImage iconImage;
  private final ProgressButton progressButton;
  private final ViewGroup customViewHolder;

  /**
   * manualControl drives both Dialog cancelability and the close button: when false, back press
   * and outside taps do not cancel and the close button is hidden, so only the text buttons, the
   * link, the progress button or a direct dismiss() call close it.
   */
  protected AlertDialogWrapper(final Context context,
      final boolean animate,
      final boolean dimBackground,
      final boolean manualControl) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context,
        animate ? R.style.AlertDialogCustomAnimate : R.style.AlertDialogCustom);

    builder.setCancelable(manualControl);

    // Inflated without a parent; the dialog supplies the container once setView attaches it.
    final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null, false);

    closeButton = ((ImageButton) layout.findViewById(R.id.close));
    if (!manualControl) {
      closeButton.setVisibility(View.GONE);
    }
    // dismiss() cancels rather than dismisses, so the cancel listener set in bind also runs when
    // the close button is used.
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dismiss();
      }
    });

    iconImage = ((CleverImage) layout.findViewById(R.id.icon));
    neutralButton = ((TextView) layout.findViewById(R.id.neutral_button));
    positiveButton = ((TextView) layout.findViewById(R.id.positive_button));
    negativeButton = ((TextView) layout.findViewById(R.id.negative_button));
    progressButton = ((ProgressButton) layout.findViewById(R.id.progress_button));
    customViewHolder = ((ViewGroup) layout.findViewById(R.id.custom_view_placeholder));
    titleView = ((TextView) layout.findViewById(R.id.title));
    textView = ((TextView) layout.findViewById(R.id.text));
    linkView = ((TextView) layout.findViewById(R.id.link));

    builder.setView(layout);

    dialog = builder.create();

    // The window is checked for null before flags are applied; the dim option only forwards true
    // to the QuizUtils fullscreen helper.
    if (dialog.getWindow() != null) {
      Window window = dialog.getWindow();
      window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      if (dimBackground) {
        QuizUtils.setFullscreenFlag(true, window);
      }
    }
  }

  public void setOnShowListener(final DialogInterface.OnShowListener showListener) {
    dialog.setOnShowListener(showListener);
  }

  /**
   * Called once by DialogBuilder.create right after construction and before any show(). Every
   * optional part is hidden when its builder value is empty, so a builder with only a title shows
   * just the title.
   */
  protected void bind(final DialogBuilder builder) {
    if (TextUtils.isEmpty(builder.title)) {
      titleView.setVisibility(View.GONE);
    } else {
      titleView.setText(builder.title);
    }

    if (TextUtils.isEmpty(builder.message)) {
      textView.setVisibility(View.GONE);
    } else {
      textView.setText(builder.message);
    }

    if (TextUtils.isEmpty(builder.linkText)) {
      linkView.setVisibility(View.GONE);
    } else {
      linkView.setText(builder.linkText);
      linkView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // Result codes are fixed per control: 1001 link, 1002 neutral, 1003 positive, 1004
          // negative. The callback runs before the dialog closes.
          dismissWithResult(builder.linkListener, 1001);
        }
      });
    }

    // -1 is the builder's default and means no icon resource; the tag block further down can still
    // make the icon visible again.
    if (builder.iconRes == -1) {
      iconImage.setVisibility(View.GONE);
    } else {
      iconImage.setImageResource(builder.iconRes);
    }

    if (TextUtils.isEmpty(builder.neutralText)) {
      neutralButton.setVisibility(View.GONE);
    } else {
      neutralButton.setText(builder.neutralText);
      neutralButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          dismissWithResult(builder.neutralListener, 1002);
        }
      });
    }

    if (TextUtils.isEmpty(builder.positiveText)) {
      positiveButton.setVisibility(View.GONE);
    } else {
      positiveButton.setText(builder.positiveText);
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          dismissWithResult(builder.positiveListener, 1003);
        }
      });
    }

    if (TextUtils.isEmpty(builder.negativeText)) {
      negativeButton.setVisibility(View.GONE);
    } else {
      negativeButton.setText(builder.negativeText);
      negativeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          dismissWithResult(builder.negativeListener, 1004);
        }
      });
    }

    // Both parts are required; text with a zero duration hides the button. A click on it dismisses
    // without delivering any result code, and the ProgressListener comes straight from the
    // builder.
    if (!TextUtils.isEmpty(builder.progressText) && builder.progressDuration != 0L) {
      progressDuration = builder.progressDuration;
      progressButton.setText(builder.progressText);
      progressButton.setListener(builder.progressListener);
      progressButton.setClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          dismiss();
        }
      });
      // A drawable id of 0 or below leaves the button's layout drawable in place.
      if (builder.progressDrawable > 0) {
        progressButton.setDrawable(builder.progressDrawable);
      }
    } else {
      progressButton.setVisibility(View.GONE);
    }

    // Since dismiss() calls cancel(), this listener fires on every close path, not only on back
    // press; a later setOnCancelListener call replaces it.
    if (dialog != null) {
      dialog.setOnCancelListener(builder.cancelListener);
      final Window window = dialog.getWindow();
      if (window != null) {
        // The background is the drawable loaded in the builder's constructor, already multiplied
        // by any tint from setBackgroundTint.
        window.setBackgroundDrawable(builder.background);
      }
    }

    // This runs after the iconRes block on purpose: a non-empty tag loads the image from the tag
    // and forces the icon visible even when iconRes was -1 and hid it.
    if (builder.tag != null && builder.tag.length() > 0) {
      if (builder.animateIcon) {
        iconImage.applyCircleStyle();
      }
      iconImage.loadImage(builder.tag);
      iconImage.setVisibility(View.VISIBLE);
    }

    // The view is added as is; ViewGroup.addView throws if it already has a parent, so one view
    // cannot be reused across dialogs.
    if (builder.customView != null) {
      customViewHolder.addView(builder.customView);
      customViewHolder.setVisibility(View.VISIBLE);
    }

    // Only THEME_DARK changes anything, switching title, message and close icon to white; any
    // other theme value keeps the layout's defaults.
    if (builder.theme == DialogBuilder.THEME_DARK) {
      titleView.setTextColor(0xFFFFFFFF);
      textView.setTextColor(0xFFFFFFFF);

      closeButton.setImageResource(R.drawable.ic_close_white36dp);
    }

    if (builder.lightNeutral) {
      neutralButton.setBackgroundResource(R.drawable.white_button);
      neutralButton.setTextColor(ContextCompat.getColor(neutralButton.getContext(), R.color.quiz_man_accent_color));
    }
  }

  public Window getWindow() {
    return dialog.getWindow();
  }

  /**
   * A null callback is allowed; the dialog is still dismissed.
   */
  private void dismissWithResult(final ButtonCallback builder, final int result) {
    if (builder != null) {
      builder.onResult(result);
    }
    dismiss();
  }

  /**
   * Cancelling the progress here stops a running countdown from outliving the dialog.
   */
  public void dismiss() {
    dialog.cancel();
    progressButton.cancelProgress();
  }

  public void show() {
    dialog.show();
    if (progressDuration > 0L) {
      startProgress();
    }
  }

  public void setOnCancelListener(final DialogInterface.OnCancelListener cancelListener) {
    if (dialog != null) {
      dialog.setOnCancelListener(cancelListener);
    }
  }

  /**
   * Cancelling first means a repeated show() restarts the countdown from zero rather than running
   * a second one alongside it.
   */
  private void startProgress() {
    progressButton.cancelProgress();
    progressButton.startProgress(progressDuration);
  }

  /**
   * Collects dialog settings with chained setters. Defaults are animated, cancelable, light theme,
   * no icon and no progress.
   */
  public static class DialogBuilder {
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;
    private final Context context;
    private int iconRes = -1;
    private DialogInterface.OnCancelListener cancelListener;
    private ButtonCallback linkListener;
    private ProgressButton.ProgressListener progressListener;
    private long progressDuration = 0L;
    /**
     * Cached by create(); once it is set, later setter calls no longer reach the shown dialog.
     */
    private AlertDialogWrapper dialogWrapper;
    private CharSequence linkText;
    private CharSequence progressText;
    private CharSequence neutralText;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private CharSequence title;
    private CharSequence message;
    private boolean animate = true;
    private boolean dimBackground = false;
    private boolean cancelable = true;
    private int theme = THEME_LIGHT;
    private ButtonCallback neutralListener;

    private ButtonCallback positiveListener;

    private ButtonCallback negativeListener;
    private boolean lightNeutral = false;
    private int progressDrawable = 0;
    private String tag = null;
    private boolean animateIcon = false;
    private View customView;
    private Drawable background;

    public DialogBuilder(final Context context) {
      this.context = context;

      // Loaded here so that setBackgroundTint, which may be called before create(), has a drawable
      // to filter.
      background = ContextCompat.getDrawable(context, R.drawable.bg_question_alert);
    }

    public DialogBuilder setCancelable(final boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public DialogBuilder setBackgroundTint(final int color) {
      // MULTIPLY scales each channel of the background by the given color, so white leaves it
      // unchanged.
      background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
      return this;
    }

    public DialogBuilder setIcon(final int iconRes) {
      this.iconRes = iconRes;
      return this;
    }

    public DialogBuilder setTheme(final int theme) {
      this.theme = theme;
      return this;
    }

    public DialogBuilder enableDimBackground() {
      this.dimBackground = true;
      return this;
    }

    public DialogBuilder setTag(final String tag) {
      this.tag = tag;
      return this;
    }

    public DialogBuilder setLightNeutral(final boolean lightNeutral) {
      this.lightNeutral = lightNeutral;
      return this;
    }

    public DialogBuilder setAnimate(final boolean animate) {
      this.animate = animate;
      return this;
    }

    public DialogBuilder setTitle(final CharSequence title) {
      this.title = title;
      return this;
    }

    public DialogBuilder setTitle(final int titleRes) {
      // A null context yields an empty title, which bind then hides; the link and button resource
      // overloads have no such null check.
      return context == null ? this.setTitle("") : this.setTitle(context.getString(titleRes));
    }

    public DialogBuilder setMessage(final CharSequence message) {
      this.message = message;
      return this;
    }

    public DialogBuilder setMessage(final int messageRes) {
      return context == null ? this.setMessage("") : this.setMessage(context.getString(messageRes));
    }

    public DialogBuilder setLinkText(final CharSequence linkText,
        final ButtonCallback callback) {
      this.linkText = linkText;
      this.linkListener = callback;
      return this;
    }

    public DialogBuilder setCustomView(final View customView) {
      this.customView = customView;
      return this;
    }

    public DialogBuilder setLinkText(final int linkTextRes, final ButtonCallback callback) {
      return this.setLinkText(context.getString(linkTextRes), callback);
    }

    public DialogBuilder setNegativeButton(final CharSequence text,
        final ButtonCallback callback) {
      this.negativeText = text;
      this.negativeListener = callback;
      return this;
    }

    public DialogBuilder setNegativeButton(final int textRes,
        final ButtonCallback callback) {
      return this.setNegativeButton(context.getString(textRes), callback);
    }

    public DialogBuilder setNeutralButton(final int textRes, final ButtonCallback callback) {
      return this.setNeutralButton(context.getString(textRes), callback);
    }

    public DialogBuilder setNeutralButton(final CharSequence text, final ButtonCallback callback) {
      this.neutralText = text;
      this.neutralListener = callback;
      return this;
    }

    public DialogBuilder setPositiveButton(final CharSequence text,
        final ButtonCallback callback) {
      this.positiveText = text;
      this.positiveListener = callback;
      return this;
    }

    public DialogBuilder setPositiveButton(final int textRes, final ButtonCallback callback) {
      return this.setPositiveButton(context.getString(textRes), callback);
    }

    public DialogBuilder setPositiveButton(final CharSequence text) {
      // With no callback, the button only dismisses the dialog.
      return this.setPositiveButton(text, null);
    }

    public DialogBuilder setNegativeButton(final int textRes) {
      return this.setNegativeButton(textRes, null);
    }

    public DialogBuilder setNeutralButton(final int textRes) {
      return this.setNeutralButton(context.getString(textRes), null);
    }

    public DialogBuilder setNeutralButton(final CharSequence text) {
      return this.setNeutralButton(text, null);
    }

    public DialogBuilder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
      this.cancelListener = listener;
      return this;
    }

    /**
     * bind applies progress only when progressText is non-empty and progressDuration is non-zero;
     * progressDrawable 0 keeps the default drawable.
     */
    public DialogBuilder setProgress(final String progressText,
        final long progressDuration,
        final ProgressButton.ProgressListener listener,
        final int progressDrawable) {
      this.progressText = progressText;
      this.progressDuration = progressDuration;
      this.progressListener = listener;
      this.progressDrawable = progressDrawable;
      return this;
    }

    /**
     * Because create() caches the wrapper, calling show() again re-shows the same dialog instead
     * of building a new one.
     */
    public void show() {
      create().show();
    }

    public AlertDialogWrapper create() {
      if (dialogWrapper == null) {
        dialogWrapper = new AlertDialogWrapper(context, animate, dimBackground,
            cancelable);
        dialogWrapper.bind(this);
      }
      return dialogWrapper;
    }
  }

  /**
   * Receives one of the codes 1001 to 1004 that bind assigns to the link and to the neutral,
   * positive and negative buttons.
   */
  public interface ButtonCallback {
    void onResult(int button);
  }
}
