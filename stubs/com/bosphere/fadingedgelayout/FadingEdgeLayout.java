// Stand-in for com.bosphere.fadingedgelayout.FadingEdgeLayout (a layout that fades its content out
// toward chosen edges; the library is not served here), written from the app's calls. A plain
// FrameLayout that takes the edges and sizes it is given and draws its children without the fade.
package com.bosphere.fadingedgelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FadingEdgeLayout extends FrameLayout {

    public FadingEdgeLayout(Context context) {
        super(context);
    }

    public FadingEdgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFadeEdges(boolean fadeTop, boolean fadeLeft, boolean fadeBottom, boolean fadeRight) {
    }

    public void setFadeSizes(int top, int left, int bottom, int right) {
    }
}
