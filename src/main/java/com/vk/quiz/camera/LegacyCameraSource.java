/*
 * Implements CameraSource on the android.hardware.Camera API. openCamera and releaseCamera do not
 * act at once. Each cancels any pending open or release and schedules its own work 300 ms later on
 * the shared camera queue, so a quick stop-then-start keeps the existing camera and only
 * reattaches the preview. startCamera opens camera 0 and sets focus, preview size, frame-rate
 * range, picture size and orientation, then starts a preview whose callbacks return here. If the
 * preview fails it releases the camera and retries once. onPreviewFrame samples frames into
 * FirebaseVisionImage objects, and capturePicture returns JPEG bytes through onPictureTaken.
 */
package com.vk.quiz.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.TextureView;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.vk.quiz.Live;
import com.vk.quiz.helpers.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LegacyCameraSource extends CameraSource implements Camera.PictureCallback, Camera.PreviewCallback {

    private Camera camera;

    /**
     * Counts every preview frame since this object was created and is never reset. It is used only
     * to sample frames.
     */
    private int frameCount = 0;
    private Runnable pendingRelease;
    private Runnable pendingOpen;
    /**
     * Set by startCamera and cleared by closeCamera. While it is null, preview frames are not
     * analysed and no size is reported.
     */
    private PreviewSize previewSize;

    LegacyCameraSource(Context context) {
        super(context);
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        frameCount++;
        // With an interval of 15, frames 1, 16, 31 and so on are analysed. The previewSize check
        // skips frames arriving after closeCamera.
        if (frameCount % getAnalysisInterval() == 1 && previewSize != null) {
            // Describes the raw bytes as NV21 at the selected preview size, with a fixed 90-degree
            // rotation whatever the display orientation.
            FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                    .setWidth(previewSize.getWidth())
                    .setHeight(previewSize.getHeight())
                    .setFormat(ImageFormat.NV21)
                    .setRotation(FirebaseVisionImageMetadata.ROTATION_90)
                    .build();
            FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(bytes, metadata);
            notifyFrame(image);
        }
    }

    @Override
    public void openCamera(final TextureView textureView) {
        // Cancelling a pending release means a camera that is still open is reused. startCamera
        // then takes its camera != null branch.
        if (pendingRelease != null) {
            cancel(pendingRelease);
            pendingRelease = null;
        }

        if (pendingOpen != null) {
            cancel(pendingOpen);
            pendingOpen = null;
        }

        pendingOpen = new Runnable() {
            @Override
            public void run() {
                // Runs on the camera queue. A null result, for example when the texture has no
                // SurfaceTexture yet, triggers another scheduled attempt.
                camera = startCamera(textureView, false);
                if (camera == null) {
                    retryStart(textureView);
                }
                // Clears the field only if it still refers to this runnable, so a newer open
                // scheduled meanwhile is not forgotten.
                if (pendingOpen == this) {
                    pendingOpen = null;
                }
            }
        };
        postDelayed(pendingOpen, 300);
    }

    @Override
    public void releaseCamera() {
        if (pendingRelease != null) {
            cancel(pendingRelease);
            pendingRelease = null;
        }

        if (pendingOpen != null) {
            cancel(pendingOpen);
            pendingOpen = null;
        }

        // With no camera open there is nothing to close. Cancelling the pending open above is then
        // all that stop does.
        if (camera != null) {
            pendingRelease = new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                    if (pendingRelease == this) {
                        pendingRelease = null;
                    }
                }
            };
            postDelayed(pendingRelease, 300);
        }
    }

    @Override
    public void capturePicture() {
        try {
            if (camera != null) {
                // The picture arrives in onPictureTaken because this object is passed as the JPEG
                // callback. Failures such as calling this while no preview is running are only
                // logged.
                camera.takePicture(null, null, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Camera startCamera(TextureView textureView, boolean isRetry) {
        Camera openedCamera = null;
        try {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture == null) {
                return null;
            }
            // Reuse path: the already-open camera is moved onto the new surface texture, with the
            // preview size chosen when it was first opened.
            if (camera != null) {
                try {
                    surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                    camera.setPreviewTexture(surfaceTexture);
                    camera.setPreviewCallback(this);
                    camera.startPreview();
                    Live.post(new Runnable() {
                        @Override
                        public void run() {
                            if (previewSize != null) {
                                notifyPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                            }
                        }
                    });
                    return camera;
                } catch (Throwable e) {
                    // On the first failure the camera is closed and opened from scratch. A second
                    // failure returns null so the caller's retry takes over.
                    return isRetry ? null : reopenCamera(textureView);
                }
            }
            // Asks for camera index 0 and falls back to the default camera if that yields null.
            openedCamera = Camera.open(0);
            if (openedCamera == null) {
                openedCamera = Camera.open();
            }
            Camera.Parameters params = openedCamera.getParameters();
            // Prefers continuous picture focus, then auto focus, and leaves the device default if
            // neither is supported.
            if (params.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (params.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // set preview size
            previewSize = selectPreviewSize(toPreviewSizes(params.getSupportedPreviewSizes()), textureView.getWidth(), textureView.getHeight());
            params.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            // set display orientation
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            openedCamera.setDisplayOrientation(computeDisplayOrientation(info));

            final int[] prevFpsRange = new int[2];
            params.getPreviewFpsRange(prevFpsRange);
            // A fixed frame-rate range is replaced by the first supported range whose minimum and
            // maximum differ. An already variable range is kept.
            if (prevFpsRange[0] == prevFpsRange[1]) {
                for (int[] range : params.getSupportedPreviewFpsRange()) {
                    if (range[0] != range[1]) {
                        params.setPreviewFpsRange(range[0], range[1]);
                        break;
                    }
                }
            }
            // pick the largest picture size up to 1280 wide, or the first square one of at least 1200
            List<Camera.Size> sizes = params.getSupportedPictureSizes();
            // Sorts the device's list in place by ascending width, ignoring height.
            Collections.sort(sizes, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    return compareSizes((Camera.Size) a, (Camera.Size) b);
                }

                public int compareSizes(Camera.Size a, Camera.Size b) {
                    return a.width - b.width;
                }
            });
            // Example: for 640x480, 1024x768, 1280x720 and 1600x1200, the loop moves from 640x480
            // to 1024x768 (taller), then to 1280x720 (wider), and stops at 1600. The result is
            // 1280x720.
            Camera.Size pictureSize = sizes.get(0);
            if (sizes.size() > 1) {
                // multiple options
                for (Camera.Size size : sizes) {
                    if (size.width > 1280) {
                        break;
                    }
                    if (size.width == size.height && size.width >= 1200) {
                        pictureSize = size;
                        break;
                    }
                    if (size.height >= pictureSize.height || size.width > pictureSize.width) {
                        pictureSize = size;
                    }
                }
            }
            params.setPictureSize(pictureSize.width, pictureSize.height);

            // apply parameters
            openedCamera.setParameters(params);
            // Matching the texture buffer to the preview size keeps the frames at the camera's
            // resolution before the view scales them.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            try {
                openedCamera.setPreviewTexture(surfaceTexture);
                openedCamera.setPreviewCallback(this);
                openedCamera.startPreview();
                Live.post(new Runnable() {
                    @Override
                    public void run() {
                        if (previewSize != null) {
                            notifyPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                        }
                    }
                });
                return openedCamera;
            } catch (Throwable e) {
                // Releases the half-configured camera before retrying, so reopenCamera starts from
                // a closed device.
                openedCamera.release();
                openedCamera = null;
                if (isRetry) {
                    DebugLog.errorWithThrowable("CameraDebugLog", "new camera", e);
                }
                return isRetry ? null : reopenCamera(textureView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // For any other exception the camera opened in this call is released and null is
            // returned, which leads openCamera's runnable to retry.
            if (openedCamera != null) {
                openedCamera.release();
            }
            return null;
        }
    }

    // releases the current camera and makes one more attempt to start it
    private Camera reopenCamera(TextureView textureView) {
        // Closing first sends the retry into startCamera's full open path instead of the reuse
        // path.
        closeCamera();
        return startCamera(textureView, true);
    }

    private void closeCamera() {
        // Cleared before the device is released, so any frame that still arrives is skipped by
        // onPreviewFrame.
        previewSize = null;
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            // A failure detaching the texture is ignored so that release and clearing the field
            // still happen.
            try {
                camera.setPreviewTexture(null);
            } catch (Throwable ignored) {
            }
            camera.release();
            camera = null;
        }
    }

    private List<PreviewSize> toPreviewSizes(List<Camera.Size> allSizes) {
        List<PreviewSize> result = new ArrayList<>();
        for (Camera.Size size : allSizes) {
            result.add(new PreviewSize(size.width, size.height));
        }
        return result;
    }

    /**
     * Calculates the display orientation for the camera from the sensor orientation
     * and the current display rotation.
     */
    private int computeDisplayOrientation(Camera.CameraInfo cameraInfo) {
        // A single device, matched by its manufacturer and product strings, is given orientation
        // 0.
        if ("samsung".equals(Build.MANUFACTURER) && "sf2wifixx".equals(Build.PRODUCT)) {
            return 0; // do not rotate
        }
        final int degrees = getDisplayRotation();
        int displayOrientation;

        switch ((cameraInfo.orientation - degrees + 360) % 360) {
            case 1:
                displayOrientation = 90;
                break;
            case 2:
                displayOrientation = 180;
                break;
            case 3:
                displayOrientation = 270;
                break;
            default:
                displayOrientation = 0;
                break;
        }
        // a sensor orientation that is not a multiple of 90 degrees is treated as 0
        if (cameraInfo.orientation % 90 != 0) {
            cameraInfo.orientation = 0;
        }
        return (cameraInfo.orientation - displayOrientation + 360) % 360;
    }

    @Override
    public void onPictureTaken(byte[] jpeg, Camera camera) {
        // A picture with no data is not forwarded, and non-null bytes are passed on to the
        // listener's onPictureTaken.
        if (jpeg != null) {
            dispatchFrame(jpeg);
        }
    }
}
