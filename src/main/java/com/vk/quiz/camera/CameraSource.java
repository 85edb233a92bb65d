/*
 * Base for camera preview sources. A lazily created singleton, always a LegacyCameraSource, is
 * driven through start, stop and capturePicture, while subclasses implement opening and releasing
 * the device. Subclasses schedule delayed work on one static background DispatchQueue. Preview
 * sizes and sampled analysis frames reach a single CameraListener through Live.post, while
 * captured JPEG bytes are passed to it directly. selectPreviewSize is a static helper for picking
 * preview dimensions from the sizes a camera supports.
 */
package com.vk.quiz.camera;

import android.content.Context;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.vk.quiz.Live;
import com.vk.quiz.helpers.DispatchQueue;

import java.util.ArrayList;
import java.util.List;

public abstract class CameraSource {

    /**
     * Shared by every instance. postDelayed and cancel both go through this queue, so a scheduled
     * open or release can be cancelled before it runs.
     */
    private static final DispatchQueue scheduler = new DispatchQueue("BackgroundCamera");

    private final Context context;
    private CameraListener listener;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object.
     */
    private static volatile CameraSource instance;

    /**
     * Only the first call's context is used. Later calls return the existing instance whatever
     * context they pass.
     */
    public static CameraSource getInstance(Context context) {
        if (instance == null) {
            synchronized (LegacyCameraSource.class) {
                if (instance == null) {
                    instance = new LegacyCameraSource(context);
                }
            }
        }
        return instance;
    }

    CameraSource(Context context) {
        this.context = context;
    }

    /**
     * Fixed at 30 and not read from the device. getAnalysisInterval derives from it.
     */
    int getFrameRate() {
        return 30;
    }

    public abstract void openCamera(TextureView textureView);

    public abstract void releaseCamera();

    // gets actual display rotation
    int getDisplayRotation() {
        // Uses the application context from Live, not the stored context, to look up the display.
        // Without a window service it reports rotation 0.
        WindowManager wm = (WindowManager) Live.appContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return Surface.ROTATION_0;
        }

        int rotation = 0;
        // Converts Surface.ROTATION_* constants into degrees, for example ROTATION_270 becomes
        // 270.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        return rotation;
    }

    public abstract void capturePicture();

    /**
     * With the fixed 30 fps this is 15, so one preview frame in every 15 is handed on for
     * analysis.
     */
    int getAnalysisInterval() {
        return getFrameRate() / 2;
    }

    public void start(TextureView textureView) {
        openCamera(textureView);
    }

    public void stop() {
        releaseCamera();
    }

    void dispatchFrame(byte[] jpeg) {
        // A null picture or an unset listener drops the callback silently.
        if (jpeg != null && listener != null) {
            listener.onPictureTaken(jpeg);
        }
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * Posts another start via Live, which schedules a new delayed open on the camera queue. A
     * failing open therefore keeps retrying about every 300 ms.
     */
    void retryStart(final TextureView textureView) {
        Live.post(new Runnable() {
            @Override
            public void run() {
                start(textureView);
            }
        });
    }

    /**
     * The listener is read when the posted runnable runs, not when it is posted, so clearing it in
     * between suppresses the callback.
     */
    void notifyPreviewSize(final int width, final int height) {
        Live.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPreviewSizeChanged(width, height);
                }
            }
        });
    }

    void notifyFrame(final FirebaseVisionImage image) {
        Live.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFrameAvailable(image);
                }
            }
        });
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        scheduler.postDelayed(runnable, delayMillis);
    }

    void cancel(Runnable runnable) {
        scheduler.removeCallbacks(runnable);
    }

    /**
     * Depends on list order, since only the first and last candidates are compared. Example:
     * widths 1280, 960, 640 with target 1280 give all three as options and return 1280. With
     * widths 1920 and 1280 and target 1080, no option remains and the narrowest, 1280, is
     * returned. An empty input list returns null.
     */
    public static PreviewSize selectPreviewSize(List<PreviewSize> previewSizes, int targetWidth, int targetHeight) {
        // select preview sizes that are no wider than the target width
        List<PreviewSize> options = new ArrayList<>();
        for (PreviewSize size : previewSizes) {
            if (targetWidth >= size.getWidth())
                options.add(size);
        }
        // with no size at most targetWidth, fall back to the narrowest supported size
        if (options.isEmpty()) {
            PreviewSize narrowest = null;
            for (PreviewSize size : previewSizes) {
                if (narrowest == null || size.getWidth() < narrowest.getWidth())
                    narrowest = size;
            }
            return narrowest;
        }
        // if there's only one option, return it
        if (options.size() < 2) {
            return options.get(options.size() - 1);
        }
        // select the wider one of the first and the last option
        PreviewSize first = options.get(0);
        PreviewSize last = options.get(options.size() - 1);
        return first.getWidth() > last.getWidth() ? first : last;
    }

    public interface CameraListener {
        void onPreviewSizeChanged(int width, int height);

        void onFrameAvailable(FirebaseVisionImage image);

        void onPictureTaken(byte[] jpeg);
    }

}
