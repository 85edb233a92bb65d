/*
 * Draws a 1 dp horizontal line in a fixed translucent color under each visible RecyclerView child
 * except the last, spanning the list's width inside its left and right padding.
 */
package com.vk.quiz.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vk.quiz.helpers.QuizUtils;

public class DividerDecoration extends RecyclerView.ItemDecoration {

  private final Drawable divider;

  public DividerDecoration() {
    divider = new ColorDrawable(Color.parseColor("#09000000"));
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    int left = parent.getPaddingLeft();
    int right = parent.getWidth() - parent.getPaddingRight();

    int childCount = parent.getChildCount();
    // The loop stops one child early, so no line follows the last visible item.
    for (int i = 0; i < childCount - 1; i++) {
      View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      // No space is reserved for the line; it is painted just below the child's bottom margin, and
      // since onDraw runs before the children draw, an item occupying that space paints over it.
      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + QuizUtils.dpToPxScaled(1, parent.getContext());

      divider.setBounds(left, top, right, bottom);
      divider.draw(canvas);
    }
  }
}
