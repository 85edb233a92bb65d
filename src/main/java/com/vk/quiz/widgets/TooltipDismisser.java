/*
 * Dismisses the popup, then fades the bubble to transparent while sliding it up by slideDistance
 * over 220 ms. The dismissed flag turns every later call into a no-op, which also keeps the nulled
 * popup from being dismissed again.
 */
package com.vk.quiz.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.widget.PopupWindow;

import com.vk.quiz.helpers.QuizUtils;

import java.util.ArrayList;

public class TooltipDismisser {
	private SpeechBubbleView bubble;
	private PopupWindow popup;
	private boolean dismissed;

	private static final int slideDistance = QuizUtils.dpToPx(12);

	public void dismissWithAnimation() {
		if (dismissed) return;

		popup.dismiss();
		popup = null;

		dismissed = true;

		ArrayList<Animator> anims = new ArrayList<>();
		anims.add(ObjectAnimator.ofFloat(bubble, "alpha", 1, 0));
		anims.add(ObjectAnimator.ofFloat(bubble, "translationY", 0, -slideDistance));

		AnimatorSet set = new AnimatorSet();
		set.playTogether(anims);
		set.setDuration(220);
		set.start();
	}
}
