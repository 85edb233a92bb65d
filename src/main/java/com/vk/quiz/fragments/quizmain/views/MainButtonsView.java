/*
 * Builds a row of three equal-width buttons: bump, scanner and rating. Bump and rating open their
 * screens directly from their click handlers, while the scanner hands an "open_camera" action to
 * the item listener so the host decides what to do. setData stores the game info, and update reads
 * its "no_stream" flag to hide two of the buttons.
 */
package com.vk.quiz.fragments.quizmain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vk.quiz.R;
import com.vk.quiz.fragments.bump.BumpFragment;
import com.vk.quiz.fragments.quizmain.QuizItem;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.MainScreenSmallButton;

import models.QuizGameInfoModel;
import ui.rating.RatingFragment;

public class MainButtonsView extends BaseItemView implements View.OnClickListener {

  private MainScreenSmallButton bumpButton;
  private MainScreenSmallButton scanButton;
  private MainScreenSmallButton ratingButton;
  private QuizGameInfoModel gameInfo;

  public MainButtonsView(Context context, LayoutInflater inflater) {
    super(context);

    LinearLayout buttonsLayout = new LinearLayout(context);
    // Only bottom padding is set, converted from 28dp to pixels for the current screen density.
    int dpToPx = QuizUtils.dpToPx(28);
    buttonsLayout.setPadding(0, 0, 0, dpToPx);

    bumpButton = new MainScreenSmallButton(getContext());
    bumpButton.setContent(R.string.bump, R.drawable.ic_bump, R.drawable.quiz_small_gradient_bump);
    // A width of 0 with weight 1, used for all three buttons, splits the row into equal thirds
    // whatever the label lengths.
    buttonsLayout.addView(bumpButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    bumpButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        BumpFragment.show();
      }
    });

    scanButton = new MainScreenSmallButton(getContext());
    scanButton.setContent(R.string.scaner, R.drawable.ic_scan, R.drawable.quiz_small_gradient_scaner);
    buttonsLayout.addView(scanButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    scanButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The scanner goes through the listener, passing this view's type, the "open_camera"
        // action name and no payload; with no listener set, the tap does nothing.
        if (listener != null) {
          listener.onItemAction(getViewType(), "open_camera", null);
        }
      }
    });

    ratingButton = new MainScreenSmallButton(getContext());
    ratingButton.setContent(R.string.raiting, R.drawable.ic_rating, R.drawable.quiz_small_gradient_notifications);
    buttonsLayout.addView(ratingButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    ratingButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        RatingFragment.Companion.open();
      }
    });

    addView(buttonsLayout);

  }

  @Override
  public void onClick(View view) {
  }

  @Override
  public void setData(QuizItem item) {
    // Only the first element of the item's data is read, and it must be a QuizGameInfoModel or the
    // cast throws.
    gameInfo = (QuizGameInfoModel) item.getData()[0];
  }

  @Override
  public void update() {
    if (gameInfo != null) {
      int noStream = (int)  gameInfo.getCustomVar("no_stream");
      // A no_stream value of 1 hides bump and rating, and the scanner's weight then fills the
      // whole row. Nothing here makes them visible again, so the hiding lasts for this view
      // instance.
      if (noStream == 1) {
        bumpButton.setVisibility(GONE);
        ratingButton.setVisibility(GONE);
      }
    }

  }

  @Override
  public void onDetach() {
    super.onDetach();
  }
}
