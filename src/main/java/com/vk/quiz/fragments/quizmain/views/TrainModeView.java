/*
 * A full-width tappable row showing the train-mode label with a right arrow; a tap opens the
 * training start dialog. It carries no data, so setData and update do nothing.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverTextView;
import ui.train.TrainFragment;

public class TrainModeView extends BaseItemView implements View.OnClickListener {

  public TrainModeView(Context context) {
    super(context);

    int padding = QuizUtils.dpToPx(16);

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    // Side margins are half the padding (8dp), with 12dp below. They are set on the view itself so
    // they go with it into its parent.
    layoutParams.setMargins(padding / 2, 0, padding / 2, QuizUtils.dpToPx(12));
    setLayoutParams(layoutParams);

    // The whole row is the tap target, and the selector background gives press feedback.
    setOnClickListener(this);
    setBackgroundResource(R.drawable.quiz_main_background_selector);
    setPadding(padding, padding, padding, padding);


    CleverTextView textView = new CleverTextView(context);
    textView.setText(R.string.train_mode);
    textView.setTextColor(Color.WHITE);
    textView.setTextSize(16);
    textView.setGravity(Gravity.CENTER_VERTICAL);
    // One line of 16sp text, with the arrow drawn at its right end as a compound drawable.
    textView.setLines(1);
    textView.setMaxLines(1);
    textView.setSingleLine();
    textView.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_right_white_9_20dp), null);

    addView(textView);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onClick(View v) {
    // Each tap creates a new TrainFragment only to show its start dialog against this view's
    // context.
    TrainFragment trainFragment = new TrainFragment();
    trainFragment.showStartDialog(getContext());
  }

  @Override
  public void setData(QuizItem item) {

  }

  @Override
  public void update() {

  }
}
