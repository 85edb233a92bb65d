// Stand-in for eightbitlab.com.blurview.BlurView (a layout that blurs what lies behind it; the library
// is not served here), written from the app's calls. A plain FrameLayout: it takes the settings it is
// given (root view, frame-clear drawable, algorithm, radius) and draws its children, with no blur.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    public BlurView(Context context) {
        super(context);
    }

    public BlurView setupWith(ViewGroup rootView) {
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable frameClearDrawable) {
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur blurAlgorithm) {
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        return this;
    }
}
