// Stand-in for android.support.animation.DynamicAnimation (support-dynamic-animation, not served here),
// written from the app's calls: the view properties it animates and the end listener.
package android.support.animation;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class DynamicAnimation {

    /** A float property of a View that an animation drives. */
    public abstract static class ViewProperty {
        public abstract float getValue(View view);

        public abstract void setValue(View view, float value);
    }

    public static final ViewProperty TRANSLATION_Y = new ViewProperty() {
        @Override
        public float getValue(View view) {
            return view.getTranslationY();
        }

        @Override
        public void setValue(View view, float value) {
            view.setTranslationY(value);
        }
    };

    public static final ViewProperty SCALE_X = new ViewProperty() {
        @Override
        public float getValue(View view) {
            return view.getScaleX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setScaleX(value);
        }
    };

    public static final ViewProperty SCALE_Y = new ViewProperty() {
        @Override
        public float getValue(View view) {
            return view.getScaleY();
        }

        @Override
        public void setValue(View view, float value) {
            view.setScaleY(value);
        }
    };

    public static final ViewProperty ROTATION = new ViewProperty() {
        @Override
        public float getValue(View view) {
            return view.getRotation();
        }

        @Override
        public void setValue(View view, float value) {
            view.setRotation(value);
        }
    };

    public static final ViewProperty X = new ViewProperty() {
        @Override
        public float getValue(View view) {
            return view.getX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setX(value);
        }
    };

    public static final ViewProperty Y = new ViewProperty() {
        @Override
        public float getValue(View view) {
            return view.getY();
        }

        @Override
        public void setValue(View view, float value) {
            view.setY(value);
        }
    };

    public interface OnAnimationEndListener {
        void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity);
    }

    private final List<OnAnimationEndListener> endListeners = new ArrayList<>();

    public DynamicAnimation addEndListener(OnAnimationEndListener listener) {
        if (!endListeners.contains(listener)) {
            endListeners.add(listener);
        }
        return this;
    }

    void notifyEnd(boolean canceled, float value, float velocity) {
        for (OnAnimationEndListener listener : new ArrayList<>(endListeners)) {
            listener.onAnimationEnd(this, canceled, value, velocity);
        }
    }

    public abstract void start();
}
