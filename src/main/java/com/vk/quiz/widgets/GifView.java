/*
 * Shows an image or animation from a URL with centre-crop scaling, loaded through a Fresco
 * controller that starts animations on its own. Each of the two constructors applies the scaling
 * right after the parent sets up the hierarchy.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

public class GifView extends SimpleDraweeView {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureHierarchy();
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureHierarchy();
    }

    private void configureHierarchy() {
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
    }

    public void setImage(String url) {
        // The image URI is reset first, then a new controller is built for each call rather than
        // reusing the previous one.
        setImageURI("");

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(url))
                .setAutoPlayAnimations(true)
                .build();
        setController(controller);
    }
}
