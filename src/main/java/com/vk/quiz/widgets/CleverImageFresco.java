/*
 * A pared-down Fresco drawee view with fit-center scaling and a 75 ms fade, offering placeholder,
 * scale-type and listener setters plus size getters. It has no load methods of its own. On detach
 * it hands any pending request to the bitmap-cache prefetch and clears it. The size getters prefer
 * the stored decoded size while a controller is set, and otherwise use the plain drawable's
 * intrinsic size.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.vk.quiz.helpers.MemoryTrimDispatcher;

public class CleverImageFresco extends SimpleDraweeView {
    private static MemoryTrimDispatcher memoryTrimRegistry = new MemoryTrimDispatcher();

    private FrescoImageListener listener;
    private PipelineDraweeControllerBuilder controllerBuilder;

    private ImageRequest pendingRequest;

    private int resizeWidth = 0;
    private int resizeHeight = 0;

    private int imageWidth = 0;
    private int imageHeight = 0;

    private int retryCount = 0;

    public CleverImageFresco(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CleverImageFresco(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        controllerBuilder = Fresco.newDraweeControllerBuilder();
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        getHierarchy().setFadeDuration(75);
    }

    public void setCleverImageListener(FrescoImageListener listener) {
        this.listener = listener;
    }

    public void setPlaceholder(@DrawableRes int drawable) {
        getHierarchy().setPlaceholderImage(drawable);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Prefetch runs after the superclass detach, so the request can still complete into the bitmap
     * cache.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        prefetchPending();
    }

    /**
     * Clearing the field after the hand-off means a request is prefetched at most once.
     */
    private void prefetchPending() {
        if (pendingRequest != null) {
            Fresco.getImagePipeline().prefetchToBitmapCache(pendingRequest, this);
            pendingRequest = null;
        }
    }

    /**
     * Returns 0 when neither a controller nor a drawable is set.
     */
    public int getImageWidth() {
        if (getController() != null) return imageWidth;
        if (getDrawable() != null) return getDrawable().getIntrinsicWidth();
        return 0;
    }

    public void setCleverScaleType(ScalingUtils.ScaleType scaleType) {
        getHierarchy().setActualImageScaleType(scaleType);
    }


    /**
     * Declares no methods, so a registered listener receives no callbacks.
     */
    public interface FrescoImageListener {
    }

    public int getImageHeight() {
        if (getController() != null) return imageHeight;
        if (getDrawable() != null) return getDrawable().getIntrinsicHeight();
        return 0;
    }
}
