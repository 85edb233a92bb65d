// Stand-in for android.support.animation.SpringAnimation (support-dynamic-animation, not served here),
// written from the app's calls. start() moves the view property from its current value to the
// spring's final position along a damped spring curve (driven by a ValueAnimator), then sets the
// final value and calls the end listeners.
package android.support.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SpringAnimation extends DynamicAnimation {
    private final View view;
    private final ViewProperty property;
    private final SpringForce spring;
    private ValueAnimator animator;

    public SpringAnimation(View view, ViewProperty property, float finalPosition) {
        this.view = view;
        this.property = property;
        this.spring = new SpringForce(finalPosition);
    }

    public SpringForce getSpring() {
        return spring;
    }

    @Override
    public void start() {
        if (animator != null && animator.isRunning()) {
            return;
        }
        final float target = spring.getFinalPosition();
        final double startOffset = property.getValue(view) - target;
        final double seconds = spring.settleTime();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration((long) (seconds * 1000));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                double t = a.getAnimatedFraction() * seconds;
                property.setValue(view, (float) (target + spring.offsetAt(startOffset, t)));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator a) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (!canceled) {
                    property.setValue(view, target);
                }
                notifyEnd(canceled, property.getValue(view), 0f);
            }
        });
        animator.start();
    }
}
