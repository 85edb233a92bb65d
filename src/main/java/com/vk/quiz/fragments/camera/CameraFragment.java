/*
 * Runs the camera screen: a full-screen camera preview with a bottom sheet of events, where the
 * selected event's type switches between QR scanning, photo capture, or neither. startCamera
 * checks camera and coarse-location permissions, then either adds a TextureView whose surface
 * starts the shared CameraSource or shows a permissions view that requests them; preview size
 * callbacks then fit the preview and fade it in. In QR mode each frame goes to a QR-only Firebase
 * barcode detector, and a raw value starting with "cleve" closes the screen and opens training
 * with that code. Expanding the sheet releases the camera and collapsing restarts it, and onResume
 * and onPause also start and release it.
 */
package com.vk.quiz.fragments.camera;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.vk.quiz.Live;
import com.vk.quiz.R;
import com.vk.quiz.api.QuizRepository;
import com.vk.quiz.api.SceneService;
import com.vk.quiz.camera.CameraSource;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.helpers.StatTracker;
import com.vk.quiz.widgets.CameraPermissionsView;

import kit.KitFragment;

import java.util.List;

import models.CameraQREventModel;

import ui.camera.PhotoCheckFragment;
import ui.train.TrainFragment;

public class CameraFragment extends KitFragment implements
        OnFailureListener, OnSuccessListener<List<FirebaseVisionBarcode>>,
        CameraSource.CameraListener, CameraViewBottomSheet.Listener, CameraPermissionsView.PermissionListener {

    /**
     * Pushes a fresh instance through SceneService; the second argument is passed as given.
     */
    public static void show() {
        SceneService.getInstance().addFragmentWithAnimation(new CameraFragment(), 1);
    }

    /**
     * Used here only to give the permissions view the current user.
     */
    QuizRepository sessionManager = QuizRepository.getInstance();

    private FrameLayout rootLayout;
    private TextureView textureView;

    /**
     * Corner radius in pixels for the cut-out scan square, applied through clearPaint's
     * CornerPathEffect.
     */
    private static final int CORNER_RADIUS = QuizUtils.dpToPx(48);

    /**
     * Semi-transparent black painted over the whole hint view before the scan square is cut out of
     * it.
     */
    private static final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        overlayPaint.setColor(Color.parseColor("#BF000000"));
    }

    /**
     * The CLEAR transfer mode erases pixels instead of painting them, so drawing framePath with
     * this paint punches a rounded hole in the overlay.
     */
    private static final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setPathEffect(new CornerPathEffect(CORNER_RADIUS));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * White 14dp text for the hint line drawn above the scan square.
     */
    private static final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    static {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(QuizUtils.dpToPx(14));
        textPaint.setTypeface(Live.getTypeface(Live.FontType.TYPE_MEDIUM));
    }

    /**
     * Built once in the constructor with only the QR format enabled, and closed in onDestroy.
     */
    private final FirebaseVisionBarcodeDetector barcodeDetector;
    /**
     * Shared camera source from CameraSource.getInstance, assigned in createContentView; the
     * methods that call it rely on the view having been created.
     */
    private CameraSource cameraManager;

    private View scanButton;
    private CameraPermissionsView permissionsView;

    /**
     * Detector submission in onFrameAvailable and result handling in onBarcodesDetected both run
     * inside this lock and call notifyAll on it.
     */
    private final Object lock = new Object();

    /**
     * Outline of the scan square, rebuilt by the root layout's onMeasure and drawn by the hint
     * view.
     */
    private Path framePath = new Path();

    private CameraViewBottomSheet bottomSheet;
    private View scanHintView;
    /**
     * Event last picked in the bottom sheet; its id is passed along with a captured photo.
     */
    private CameraQREventModel currentEvent;

    /**
     * True from the first handled detection result until 2000 ms later; while it is set, frames
     * are not sent to the detector and further results are ignored.
     */
    private boolean scanning = false;

    public CameraFragment() {
        FirebaseVisionBarcodeDetectorOptions options =
                new FirebaseVisionBarcodeDetectorOptions.Builder()
                        .setBarcodeFormats(
                                FirebaseVisionBarcode.FORMAT_QR_CODE)
                        .build();
        barcodeDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
    }

    /**
     * Cleared by releaseCameras and set by startCamera; onCollapsed reads it to decide whether to
     * restart the camera.
     */
    private boolean isActive = true;

    /**
     * Marks the screen inactive even when no preview exists; cameraStarted is reset so the next
     * startCamera can start again.
     */
    public void releaseCameras() {
        isActive = false;
        if (textureView == null) {
            return;
        }
        // Stops the camera before the texture view is detached and dropped; cameraManager is set
        // here because a texture view is only created after createContentView has run.
        cameraManager.stop();
        releaseTexture();
        cameraStarted = false;
    }

    /**
     * Guards startCamera against running twice, and also serves as a busy flag for photo capture:
     * onPreviewSizeChanged clears it, the shot button sets it before capturePicture, and
     * releaseCameras clears it again.
     */
    private boolean cameraStarted = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only showing the fragment restarts the camera; hiding it does not release the camera
        // here.
        if(!hidden) {
            startCamera();
        }
    }

    public void startCamera() {
        // Nothing happens without a context or once started, and isActive is set only after this
        // check.
        if (getContext() == null || cameraStarted) {
            return;
        }

        isActive = true;

        // Any permissions view left from an earlier failed check is removed first, so at most one
        // is shown.
        if (permissionsView != null) {
            rootLayout.removeView(permissionsView);
        }
        // Both camera and coarse-location permission must be granted; if either is missing, the
        // permissions view is shown instead of the preview.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

            // Set before the texture check, so a repeat call while the preview exists is also
            // guarded.
            cameraStarted = true;

            if (textureView != null) {
                return;
            }

            // Clears any leftover TextureView children before the new one is added.
            releaseTexture();

            // hasOverlappingRendering returns false, so the alpha fade is applied without an extra
            // offscreen pass.
            textureView = new TextureView(getContext()) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // Kept invisible until onPreviewSizeChanged fits it and fades it in.
            textureView.setAlpha(0f);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                    // The camera starts only once the surface exists, which is after the view has
                    // been attached and laid out.
                    cameraManager.start(textureView);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // Returning false tells TextureView not to release the SurfaceTexture itself
                    // when the surface is destroyed.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
            // Index 0 puts the preview under the hint view, the shot button and the bottom sheet.
            rootLayout.addView(textureView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            // The sheet is added once per view, because showBottomSheet returns early if one
            // exists.
            showBottomSheet();

            StatTracker.getInstance().trackEvent("camera_in");

        } else {
            // The permissions view asks for permissions through requestPermissions2, and a grant
            // comes back here via onRequestPermissionsResult.
            permissionsView = new CameraPermissionsView(getContext());
            permissionsView.setUser(sessionManager.getCurrentUser());
            permissionsView.setListener(this);
            rootLayout.addView(permissionsView);
        }
    }

    private void releaseTexture() {
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            rootLayout.removeView(textureView);
            textureView = null;
        }

        // Walks backward from the last child down to index 1, so removals do not shift children
        // that have not been visited yet; index 0 is not checked.
        for (int i = rootLayout.getChildCount() - 1; i > 0; i--) {
            if (rootLayout.getChildAt(i) instanceof TextureView) {
                rootLayout.removeViewAt(i);
            }
        }
    }

    private void showBottomSheet() {
        if (bottomSheet != null) {
            return;
        }

        // The sheet is offset by the status bar height, reports selection and expand state back
        // through this fragment's listener methods, and then starts loading events.
        bottomSheet = new CameraViewBottomSheet(getContext());
        FrameLayout.LayoutParams topMargin = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        topMargin.topMargin = (int) QuizUtils.getStatusBarHeight(getContext());
        rootLayout.addView(bottomSheet, topMargin);
        bottomSheet.setCameraViewBottomSheetListener(this);
        bottomSheet.loadEvents();
    }

    @Override
    public void onExpanded() {
        // Expanding the sheet covers the preview, so the camera is stopped and isActive is
        // cleared.
        releaseCameras();
    }

    @Override
    public void onCollapsed() {
        // Restarts only when the camera was released, for example by an earlier expand;
        // startCamera's own guard covers the other cases.
        if (!isActive) {
            startCamera();
        }
    }

    @Override
    public void onEventSelected(CameraQREventModel event) {
        // The type string picks the mode: "qr" enables scanning, "photo" shows the shot button,
        // and any other type or a null event hides both.
        currentEvent = event;
        if (event != null && event.getType() != null) {
            switch (event.getType()) {
                case "qr":
                    setMode(MODE_QR);
                    break;
                case "photo":
                    setMode(MODE_CAMERA);
                    break;
                default:
                    setMode(MODE_HIDDEN);
                    break;
            }
        } else {
            setMode(MODE_HIDDEN);
        }
    }

    private void setMode(int mode) {
        // mode is stored first because onFrameAvailable and onBarcodesDetected read it to decide
        // whether to scan; any value other than MODE_CAMERA or MODE_QR falls to default and hides
        // both controls.
        this.mode = mode;
        switch (mode) {
            default:
                scanButton.setVisibility(View.GONE);
                scanHintView.setVisibility(View.GONE);
                break;
            case MODE_CAMERA:
                scanButton.setVisibility(View.VISIBLE);
                scanHintView.setVisibility(View.GONE);
                break;
            case MODE_QR:
                scanButton.setVisibility(View.GONE);
                scanHintView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void requestPermissions2(String... permissions) {
        // 124 is the request code that onRequestPermissionsResult checks before restarting the
        // camera.
        requestPermissions(permissions, 124);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked; startCamera rechecks both permissions
        // itself.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted) {
            return;
        }

        if (requestCode == 124) {
            startCamera();
        }
    }

    /**
     * Mode values used by setMode: hidden shows neither control, camera shows the shot button, and
     * QR shows the hint overlay and enables detection.
     */
    private static final int MODE_HIDDEN = 1;
    private static final int MODE_CAMERA = 3;
    private static final int MODE_QR = 2;

    private int mode = MODE_HIDDEN;

    @Override
    public String getScreenName() {
        return "CameraFragment";
    }

    @Override
    public void onFrameAvailable(FirebaseVisionImage image) {
        // Frames are only passed to the barcode detector in QR mode
        if (mode == MODE_QR) {
            // Frames that arrive while an earlier result is inside its 2000 ms pause are dropped
            // without detection.
            if (scanning) {
                return;
            }

            synchronized (lock) {
                // Detection runs asynchronously, and the result comes back through this fragment's
                // onSuccess or onFailure.
                barcodeDetector.detectInImage(image).addOnSuccessListener(this)
                        .addOnFailureListener(this);
                lock.notifyAll();
            }
        }
    }

    @Override
    public void onPreviewSizeChanged(int sizeWidth, int sizeHeight) {
        if (textureView == null) {
            return;
        }

        // Clearing the flag here is what enables the shot button once the preview runs; a later
        // startCamera finds the texture view and just sets the flag again.
        cameraStarted = false;

        applyTransform(sizeWidth, sizeHeight);
        // The preview fades from invisible to opaque over 300 ms after a 200 ms delay, once the
        // transform has been applied.
        ObjectAnimator animator = ObjectAnimator.ofFloat(textureView, "alpha", 0f, 1f)
                .setDuration(300);
        animator.setStartDelay(200);
        animator.start();
    }

    @Override
    public void onPictureTaken(byte[] picture) {
        // The work is deferred through Live.post: the captured bytes and the current event's id go
        // to PhotoCheckFragment, and then the camera is released, which also clears cameraStarted.
        Live.post(new Runnable() {
            @Override
            public void run() {

                PhotoCheckFragment.Companion.newInstance(picture, currentEvent.getId());

                releaseCameras();
            }
        });
    }

    // Scales the preview so that it fills the texture view
    private void applyTransform(int videoWidth, int videoHeight) {
        // Zero sizes are skipped, so the scale ratios below never divide by zero.
        if (textureView == null || videoHeight == 0 || videoWidth == 0) {
            return;
        }

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, textureView.getWidth(), textureView.getHeight());
        // Width and height are swapped for the buffer rect. Example: a 1080x1920 view with a
        // 1920x1080 preview gives a 1080x1920 buffer rect, so setRectToRect yields the identity,
        // and the scale is max(1920/1080, 1080/1920) ≈ 1.78 around the view centre.
        RectF bufferRect = new RectF(0, 0, videoHeight, videoWidth);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        float scale = Math.max((float) textureView.getHeight() / videoHeight,
                (float) textureView.getWidth() / videoWidth);
        matrix.postScale(scale, scale, centerX, centerY);
        textureView.setTransform(matrix);
    }

    @Override
    public View createContentView(LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
        // The camera source is shared through getInstance, and this fragment registers itself to
        // receive frames, preview sizes and pictures.
        cameraManager = CameraSource.getInstance(getContext());
        cameraManager.setListener(this);

        rootLayout = new FrameLayout(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // Example: a layout 1080px wide gives a square side of 720px.
                frameSide = (int) (((float) getMeasuredWidth()) / 1.5f);

                // The square is centred frameSize/2 above the vertical middle; with height 1920,
                // frameSize 420 and side 720, top = (1920 - 420) / 2 - 360 = 390, so the square
                // spans x 180..900 and y 390..1110.
                int top = (getMeasuredHeight() - frameSize) / 2 -
                        frameSide / 2;

                // Rebuilt on each measure, so the hint view draws a square that matches the
                // current size.
                framePath.reset();
                framePath.moveTo(getMeasuredWidth() / 2 - frameSide / 2, top);
                framePath.lineTo(getMeasuredWidth() / 2 - frameSide / 2, top + frameSide);
                framePath.lineTo(getMeasuredWidth() / 2 + frameSide / 2, top + frameSide);
                framePath.lineTo(getMeasuredWidth() / 2 + frameSide / 2, top);
                framePath.close();
            }

            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        // Black shows until the preview has faded in.
        rootLayout.setBackgroundColor(Color.BLACK);

        final String hint = getString(R.string.qr_desc);
        // Measured once, so the hint can be centred horizontally in onDraw.
        final float hintWidth = textPaint.measureText(hint);

        scanHintView = new View(getContext()) {
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), overlayPaint);
                // The overlay is drawn first and the square is cleared after it, so the preview
                // beneath shows through a rounded window.
                canvas.drawPath(framePath, clearPaint);

                // The baseline sits labelOffset above the square's top, using the same top formula
                // as onMeasure; with top 390 and labelOffset 72 the baseline is at y 318.
                canvas.drawText(hint, getMeasuredWidth() / 2 - hintWidth / 2,
                        (getMeasuredHeight() - frameSize) / 2 - frameSide / 2 - labelOffset,
                        textPaint);
            }
        };
        // A hardware layer gives this view its own buffer, so the CLEAR paint erases only this
        // view's overlay and not what is drawn beneath it.
        scanHintView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        scanHintView.setVisibility(View.GONE);
        rootLayout.addView(scanHintView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        scanButton = new View(getContext());
        scanButton.setBackgroundResource(R.drawable.ic_shot_72dp);
        scanButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(QuizUtils.dpToPx(72), QuizUtils.dpToPx(72));
        // The 72dp button sits 152dp above the bottom edge, centred horizontally.
        params.setMargins(0, 0, 0, QuizUtils.dpToPx(152));
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        rootLayout.addView(scanButton, params);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cameraStarted blocks a second capture until the picture has been handled; a null
                // cameraManager also skips the capture.
                if (!cameraStarted && cameraManager != null) {
                    cameraStarted = true;
                    cameraManager.capturePicture();
                }
            }
        });

        return rootLayout;
    }

    /**
     * Sizes in pixels: frameSize moves the square up by half its value, labelOffset spaces the
     * hint above the square, and frameSide is set in onMeasure.
     */
    int frameSize = QuizUtils.dpToPx(140);
    int labelOffset = QuizUtils.dpToPx(24);
    int frameSide = 0;

    public void onBarcodesDetected(List<FirebaseVisionBarcode> barcodes) {
        // Results are dropped while the pause runs, when the list is empty, or when the mode has
        // left QR since the frame was sent.
        if (scanning || barcodes.size() == 0 || mode != MODE_QR) {
            return;
        }
        scanning = true;
        // Only the first detected barcode is considered.
        FirebaseVisionBarcode firstBarcode = barcodes.get(0);

        synchronized (lock) {
            final String code = firstBarcode.getRawValue();
            // Only codes starting with "cleve" open training; any other code still starts the 2000
            // ms pause.
            if (code != null && code.startsWith("cleve")) {
                // The screen is finished before training starts with the raw code.
                finishScreen();
                new TrainFragment().startWithCode(code);
            }
            lock.notifyAll();
        }

        // Allow the next scan after a short pause
        Live.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanning = false;
            }
        }, 2000);
    }

    @Override
    public void onSuccess(List<FirebaseVisionBarcode> firebaseVisionBarcodes) {
        // All handling of the detector's results lives in onBarcodesDetected.
        onBarcodesDetected(firebaseVisionBarcodes);
    }

    @Override
    public void onFailure(Exception e) {
        // The failure is shown as a short toast, and only while the fragment still has a context.
        if (getContext() != null) {
            Toast.makeText(
                    getContext(),
                    "QR code scan failed: " + e.getMessage(),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    @Override
    public void onDestroyView() {
        // The sheet went with the old view, so a new view gets its own.
        bottomSheet = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The detector is built once per fragment, in the constructor, so it is closed with the
        // fragment. Errors from close are swallowed so super.onDestroy always runs.
        try {
            barcodeDetector.close();
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume tries to start the camera; startCamera ignores the call when the camera has
        // already started.
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause releases the camera and marks the screen inactive.
        releaseCameras();
    }
}
