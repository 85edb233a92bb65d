/*
 * Shows remote images by URL on top of Fresco, and offers static helpers to set up the pipeline,
 * prefetch images and fetch bitmaps. loadImage, loadSmallCached and loadWithoutDiskCache record
 * the URL, handle empty input, and pass a request builder to loadRequest. loadRequest swaps in a
 * new controller whose listener stores the decoded size or retries. That stored size feeds
 * hasDimensions, which decides both whether an empty URL clears the view and whether
 * resubmitIfEmpty retries. initFresco must run before any view is built, and the lifecycle hooks
 * keep the drawable's visibility in step with the view.
 */
package com.vk.quiz.widgets;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.helpers.MemoryTrimDispatcher;

import java.lang.reflect.Method;

public class CleverImage extends SimpleDraweeView {
    // Reflective access to the controller's non-public submitRequest() to retry a failed load
    private static class RequestSubmitter {
        /**
         * Looked up once, when the class is first used, and left null if the lookup fails.
         */
        static Method submitMethod;

        static {
            try {
                submitMethod = AbstractDraweeController.class.getDeclaredMethod("submitRequest");
                submitMethod.setAccessible(true);
            } catch (Throwable t) {
                // silence
            }
        }

        /**
         * Runs submitRequest on the given controller. Every failure is swallowed, including a null
         * method from a failed lookup, so in that case a retry does nothing.
         */
        public static void invokeSubmit(DraweeController controller) {
            try {
                submitMethod.invoke(controller);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * One dispatcher shared by all instances. trimMemory forwards levels to it, and those levels
     * reach the pipeline caches only after initFresco has registered it.
     */
    private static MemoryTrimDispatcher memoryTrimRegistry = new MemoryTrimDispatcher();

    /**
     * When true, the lifecycle hooks push the view's visibility onto its drawable. initView sets
     * it from the app's target SDK (true for 24 and above), and setLegacyVisibilityHandlingEnabled
     * overrides it.
     */
    private boolean legacyVisibilityHandling;
    private ImageLoadListener listener;
    private PipelineDraweeControllerBuilder controllerBuilder;

    /**
     * Request of the latest load. It is kept until the next load or a detach, when prefetchPending
     * hands it to the bitmap-cache prefetch.
     */
    private ImageRequest pendingRequest;
    private String lastUrl;

    /**
     * Resize target for loads. A width of 0 means no resize, and the height is used only alongside
     * a positive width.
     */
    private int resizeWidth = 0;
    private int resizeHeight = 0;

    /**
     * Decoded size of the last final image, set to zero on failure. getImageWidth and
     * getImageHeight read it while a controller is set.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Retries used by default-cache loads. It only ever grows, so it acts as a budget of three for
     * the view's whole lifetime, not per URL.
     */
    private int retryCount = 0;

    public CleverImage(Context context) {
        super(context);
        initView();
    }

    public CleverImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CleverImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public CleverImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public CleverImage(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        initView();
    }

    /**
     * Must run before any CleverImage is built or prefetch is called, because both use Fresco's
     * static pipeline. Sets up downsampling, the shared trim dispatcher and two disk caches under
     * the app cache directory: the main cache, and a separate small-image cache used by prefetch
     * and loadSmallCached.
     */
    public static void initFresco(Context appContext) {
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(appContext);
        config.setDownsampleEnabled(true);
        config.setMemoryTrimmableRegistry(memoryTrimRegistry);

        DiskCacheConfig.Builder mainDiskCache = DiskCacheConfig.newBuilder(appContext);
        mainDiskCache.setBaseDirectoryPath(appContext.getApplicationContext().getCacheDir());
        mainDiskCache.setBaseDirectoryName("fresco_images");
        config.setMainDiskCacheConfig(mainDiskCache.build());

        DiskCacheConfig.Builder friendsDiskCache = DiskCacheConfig.newBuilder(appContext);
        friendsDiskCache.setBaseDirectoryPath(appContext.getApplicationContext().getCacheDir());
        friendsDiskCache.setBaseDirectoryName("fresco_friends_images");
        config.setSmallImageDiskCacheConfig(friendsDiskCache.build());

        Fresco.initialize(appContext, config.build());
    }

    /**
     * Warms the memory bitmap cache at high priority, reading through the small-image disk cache.
     * No callback is attached.
     */
    public static void prefetch(String url) {
        ImageRequestBuilder builder = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .setRequestPriority(Priority.HIGH)
                .setCacheChoice(ImageRequest.CacheChoice.SMALL);
        Fresco.getImagePipeline().prefetchToBitmapCache(builder.build(), null);
    }

    public static void trimMemory(int level) {
        memoryTrimRegistry.trimForLevel(level);
    }

    /**
     * Default scaling is fit-center with a 75 ms fade. On Lollipop and above, an imageTintList
     * taken from the attributes becomes a colour filter using its default colour. The early return
     * is the last step, so the setup before it always runs.
     */
    private void initView() {
        ApplicationInfo appInfo = getContext().getApplicationInfo();
        legacyVisibilityHandling = appInfo.targetSdkVersion >= 24;
        controllerBuilder = Fresco.newDraweeControllerBuilder();
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        getHierarchy().setFadeDuration(75);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList tintList = getImageTintList();
            if(tintList == null) {
                return;
            }
            setColorFilter(tintList.getDefaultColor());
        }
    }

    /**
     * Shows a local drawable through the plain ImageView path, not Fresco. The five known icons
     * get a matching background; any other resource keeps the current background.
     */
    public void setImageGradientIcon(@DrawableRes int res) {
        super.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        super.setImageResource(res);

        switch (res) {
            case R.drawable.ic_close_red_24dp:
                super.setBackgroundResource(R.drawable.ic_strike_bg_life);
                break;
            case R.drawable.ic_heart_filled_18_15:
                super.setBackgroundResource(R.drawable.ic_strike_bg_life);
                break;
            case R.drawable.coin_16:
                super.setBackgroundResource(R.drawable.ic_strike_bg_coin);
                break;
            case R.drawable.ic_cleverl_done_white:
                super.setBackgroundResource(R.drawable.green_gradient_bg);
                break;
            case R.drawable.ic_cleverl_clear_white:
                super.setBackgroundResource(R.drawable.red_gradient_bg);
                break;
        }
    }

    /**
     * Only stores the flag here; updateVisibility reads it on each lifecycle event.
     */
    @Override
    public void setLegacyVisibilityHandlingEnabled(boolean enabled) {
        legacyVisibilityHandling = enabled;
    }

    /**
     * Keeps the drawable's visible state matching the view's. Passing false means animated
     * drawables are not restarted.
     */
    private void updateVisibility() {
        if (!legacyVisibilityHandling) return;
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setVisible(getVisibility() == VISIBLE, false);
        }
    }

    public void setCleverImageListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Shared path for every URL load. The previous request goes to prefetch first, so it can still
     * finish into the bitmap cache. Then the new request is built, and setOldController lets the
     * new controller reuse the old one.
     */
    private void loadRequest(ImageRequestBuilder builder, boolean disableLocalCache) {
        prefetchPending();
        // Only the width gates resizing; the height is passed as given.
        if (resizeWidth > 0) builder.setResizeOptions(new ResizeOptions(resizeWidth, resizeHeight));
        // Network-only loads skip the disk cache and run at high priority. Below, they also
        // neither keep the old image on failure nor retry.
        if (disableLocalCache) {
            builder.disableDiskCache();
            builder.setRequestPriority(Priority.HIGH);
        }
        pendingRequest = builder.build();
        // reset() clears settings left on the shared builder by the previous load before it is
        // reused.
        PipelineDraweeControllerBuilder controllerBuilder = this.controllerBuilder.reset();
        controllerBuilder.setImageRequest(pendingRequest);
        if (!disableLocalCache) {
            controllerBuilder.setRetainImageOnFailure(true);
        }
        controllerBuilder.setOldController(getController());
        controllerBuilder.setCallerContext(null);
        controllerBuilder.setControllerListener(new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                handleFinalImage(id, (ImageInfo) imageInfo, animatable);
            }

            public void handleFinalImage(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                imageWidth = imageInfo.getWidth();
                imageHeight = imageInfo.getHeight();
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // Zeroing the size first makes hasDimensions false, which resubmitIfEmpty needs
                // before it will retry.
                imageHeight = imageWidth = 0;
                if (disableLocalCache) {
                    if (listener != null) listener.onFailure();
                } else {
                    // Example: with retryCount at 0, the first three failures each resubmit (count
                    // 1, 2, 3), and the fourth reports onFailure to the listener.
                    if (retryCount < 3) {
                        retryCount++;
                        resubmitIfEmpty();
                    } else if (listener != null) listener.onFailure();
                }
            }
        });
        setController(controllerBuilder.build());
    }

    /**
     * The circle crop and default avatar placeholder are set on the hierarchy before loading, so
     * they also stay for later loads into this view.
     */
    public void loadAvatar(String url) {
        applyCircleStyle();
        setPlaceholder(R.drawable.ic_default_avatar_1);
        loadImage(url);
    }

    public void loadWithoutDiskCache(String url) {
        // An empty or null URL is still recorded for getLastUrl. It clears the view only when no
        // image size is known, so an image already shown stays.
        lastUrl = url;
        if (TextUtils.isEmpty(url)) {
            clearIfNotLoaded();
            return;
        }
        loadRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)), true);
    }

    /**
     * Same as loadImage, but reads and writes the small-image disk cache set up in initFresco.
     */
    public void loadSmallCached(String url) {
        lastUrl = url;
        if (TextUtils.isEmpty(url)) {
            clearIfNotLoaded();
            return;
        }
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
        builder.setCacheChoice(ImageRequest.CacheChoice.SMALL);
        loadRequest(builder, false);
    }

    public void loadImage(String url) {
        lastUrl = url;
        if (TextUtils.isEmpty(url)) {
            clearIfNotLoaded();
            return;
        }
        loadRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)), false);
    }

    public void clearImage() {
        setController(null);
    }

    /**
     * Clears only when neither a loaded image nor a plain drawable gives a positive size.
     */
    public void clearIfNotLoaded() {
        if (!hasDimensions()) {
            setController(null);
        }
    }

    public void setPlaceholder(@DrawableRes int drawable) {
        getHierarchy().setPlaceholderImage(drawable);
    }

    public void applyCircleStyle() {
        getHierarchy().setRoundingParams(RoundingParams.asCircle());
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
    }

    /**
     * @param strokeWidth border in # of pixels
     * @param strokeColor border color
     * @param radiusPx radius in # of pixels
     */
    public void applyBorderedRounding(float strokeWidth, int strokeColor, float radiusPx) {
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(radiusPx);
        roundingParams.setBorder(strokeColor, strokeWidth);
        getHierarchy().setRoundingParams(roundingParams);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
    }

    /**
     * Replaces any border or circle rounding. Every rounding setter here also switches the image
     * to center-crop.
     */
    public void setRadius(float radiusPx) {
        getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(radiusPx));
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
    }

    /**
     * Called before each new load and on detach. Clearing the field means each request is
     * prefetched at most once.
     */
    private void prefetchPending() {
        if (pendingRequest != null) {
            Fresco.getImagePipeline().prefetchToBitmapCache(pendingRequest, this);
            pendingRequest = null;
        }
    }

    public void setResizeSize(int width, int height) {
        resizeWidth = width;
        resizeHeight = height;
    }

    /**
     * Returns the stored decoded width while a controller is set. Otherwise it returns the plain
     * drawable's intrinsic width, which can be -1 for drawables without one, and otherwise 0.
     */
    public int getImageWidth() {
        if (getController() != null) return imageWidth;
        if (getDrawable() != null) return getDrawable().getIntrinsicWidth();
        return 0;
    }

    public void setCleverScaleType(ScalingUtils.ScaleType scaleType) {
        getHierarchy().setActualImageScaleType(scaleType);
    }

    public interface ImageLoadListener {
        void onSuccess();

        void onFailure();
    }

    public interface BitmapCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure();
    }

    /**
     * Decodes an image without any view; resizing applies only when both sizes are positive.
     * CallerThreadExecutor runs the callbacks on the thread that delivers the result. onSuccess is
     * called before close(), while the data source still holds the bitmap. An unfinished or null
     * result is reported as onFailure.
     */
    @SuppressWarnings("unchecked")
    public static void fetchBitmap(String url, final BitmapCallback callback, boolean disableLocalCache, int width, int height) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
        if(width > 0 && height > 0) {
            builder.setResizeOptions(ResizeOptions.forDimensions(width, height));
        }
        ImageRequest request = builder.build();
        final DataSource dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, Live.appContext);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                if (dataSource.isFinished() && null != bitmap) {
                    callback.onSuccess(bitmap);
                    dataSource.close();
                }else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) dataSource.close();
                callback.onFailure();
            }
        }, CallerThreadExecutor.getInstance());
    }

    public int getImageHeight() {
        if (getController() != null) return imageHeight;
        if (getDrawable() != null) return getDrawable().getIntrinsicHeight();
        return 0;
    }

    @Keep
    public void setScale(float value) {
        if (super.getScaleX() == value) return;
        super.setScaleX(value);
        super.setScaleY(value);
    }

    @Keep
    public float getScale() {
        return super.getScaleX();
    }

    /**
     * True only if both sizes are positive; clearIfNotLoaded and resubmitIfEmpty depend on it.
     */
    public boolean hasDimensions() {
        return getImageWidth() > 0 && getImageHeight() > 0;
    }

    /**
     * Retries only when a controller exists but no image size is known. The hierarchy is reset and
     * the controller's submitRequest is called reflectively.
     */
    public void resubmitIfEmpty() {
        DraweeController controller = getController();
        if (controller == null) return;
        if (!hasDimensions()) {
            getHierarchy().reset();
            RequestSubmitter.invokeSubmit(controller);
        }
    }

    public String getLastUrl() {
        return lastUrl;
    }

    /**
     * Returning false lets the framework apply alpha without an offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Each visibility and attach hook calls updateVisibility after the superclass, so the drawable
     * follows the view's new state.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateVisibility();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        updateVisibility();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        updateVisibility();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateVisibility();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        updateVisibility();
    }

    /**
     * onDetach detaches the drawee controller. The pending request is then handed to prefetch, so
     * it can finish into the bitmap cache while the view is detached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateVisibility();
        onDetach();
        prefetchPending();
    }
}
