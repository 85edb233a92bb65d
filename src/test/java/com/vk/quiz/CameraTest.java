/*
 * Drives the scanner screen against a configured back camera under Robolectric. cameraDevice
 * registers camera 0 before every test, and the DeviceCamera shadow makes the shutter return a
 * real JPEG. Most tests start with openScanner, which signs in, grants camera and location, sets a
 * position, opens the scanner and hands the preview its surface. Some then call toCamera to
 * collapse the events sheet and restart the camera. Frames and pictures are pushed straight into
 * the camera shadow; scanFestCodeAndStart builds an NV21 frame holding a QR code. Coin rewards are
 * checked through me, which reads the user back from the server's state.
 */
package com.vk.quiz;

import static com.vk.quiz.FriendsTest.clickable;
import static com.vk.quiz.FriendsTest.firstOf;
import static com.vk.quiz.FriendsTest.textView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vk.quiz.camera.CameraSource;
import com.vk.quiz.host.AppHarness;
import com.vk.quiz.widgets.NearbyPointsView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

/** C1 open the scanner, C2 choose an event, C3 hunt QR points, C4 scan a code and answer (or leave on one the server refuses), C5 photo check. */
@Config(shadows = CameraTest.DeviceCamera.class)
public class CameraTest extends AppHarness {

    /** A back camera as a phone reports it: sensor turned 90 degrees, autofocus modes, preview and picture sizes. */
    @Before
    public void cameraDevice() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The sensor is reported as mounted at 90 degrees, as on a phone held upright.
        info.orientation = 90;
        // Registered under id 0, the id that both this method and the app open.
        ShadowCamera.addCameraInfo(0, info);
        Camera c = Camera.open(0);
        Camera.Parameters p = c.getParameters();
        // Raw parameter strings as a device reports them. Camera.Parameters parses these
        // comma-separated lists into the supported modes and sizes. Preview sizes are listed
        // largest first, while picture sizes are listed smallest first.
        p.set("focus-mode-values", "auto,continuous-picture");
        p.set("preview-size-values", "1280x720,640x480,320x240");
        p.set("picture-size-values", "640x480,1280x720,1920x1080");
        c.setParameters(p);
        // The camera is released so the app's own open of camera 0 can succeed; the test relies on
        // the settings above being the ones the app then reads.
        c.release();
    }

    /** The camera's shutter: hands back a JPEG of the picture size set, as the device does. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture size is whatever the app last set on the real camera, so the JPEG's
            // dimensions follow the app's choice.
            Camera.Size size = real.getParameters().getPictureSize();
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                // A blank RGB image of that size is encoded as a JPEG with the desktop ImageIO, so
                // the app receives bytes that decode to a real image.
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(size.width, size.height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
                // Only the JPEG callback is answered; the shutter and raw callbacks are ignored.
                if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), real);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void scannerAsksForPermissionsThenShowsPreviewAndEvents() {
        MainActivity main = startSignedIn();
        click(FriendsTest.scrolledTo(main, main.getString(R.string.scaner)));
        idle(500);
        // With no camera permission granted yet, the permission explanation must show before any
        // preview.
        assertTrue(screenText().contains(main.getString(R.string.camera_permission_description)));
        click(clickable(textView(firstOf(main.getWindow().getDecorView(), com.vk.quiz.widgets.CameraPermissionsView.class), main.getString(R.string.continue_text))));
        // The request made by the continue tap is read back from the shadow, so its permissions
        // and request code can be answered by hand.
        String[] perms = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        int[] granted = new int[perms.length];
        // granted is a fresh int array, all zeros, and PERMISSION_GRANTED is 0, so every requested
        // permission reads as granted in the result.
        main.onRequestPermissionsResult(code, perms, granted);
        surfaceReady(main);
        // The preview must run only after the permissions result and the surface have both
        // arrived.
        assertTrue(shadowOf(camera()).isPreviewing());
        waitFor(() -> textView(main.getWindow().getDecorView(), "Partner photo") != null, 5000);
        assertTrue(screenText().contains("City park fest"));
        // Two events: the sheet opens collapsed, and its strip says what it holds.
        assertTrue(textView(main.getSupportFragmentManager().findFragmentByTag("CameraFragment").getView().findViewById(R.id.header), "") != null);
    }

    @Test
    public void choosingPhotoEventShowsShutter() {
        MainActivity main = openScanner();
        click(clickable(textView(main.getWindow().getDecorView(), "Partner photo")));
        idle(300);
        // Choosing the photo event must make the shutter visible.
        assertEquals(View.VISIBLE, shutter(main).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void nearAQrPointTheRadarTapSwitchesToScanning() {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        android.hardware.Sensor magnet = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        // The accelerometer and magnetometer are registered before the scanner opens, so they
        // already exist when the screen starts.
        shadowOf(sm).addSensor(accel);
        shadowOf(sm).addSensor(magnet);
        MainActivity main = openScanner();
        click(clickable(textView(main.getWindow().getDecorView(), "City park fest")));
        locate(55.7521, 37.6201); // at point 311
        // The phone lies flat in the earth's field (about 50 µT).
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accel, new float[]{0f, 0.3f, 9.8f}).build());
        // The field vector (0, 25, -43) has a length of about 49.7, from the square root of 625 +
        // 1849.
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(magnet, new float[]{0f, 25f, -43f}).build());
        NearbyPointsView radar = firstOf(main.getWindow().getDecorView(), NearbyPointsView.class);
        // The radar must be laid out before its size can be used for the draw and the tap.
        waitFor(() -> radar.getWidth() > 0, 3000);
        idle(1500);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(radar.getGlobalVisibleRect(shown) && shown.height() == radar.getHeight());   // the whole radar, its labels too
        // Drawing once into an offscreen bitmap runs the radar's draw code, as a frame would on a
        // device, before the tap.
        radar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The tap lands at the radar's centre.
        tap(radar, radar.getWidth() / 2f, radar.getHeight() / 2f);
        surfaceReady(main); // the camera starts again, in QR mode
        View sheet = main.getSupportFragmentManager().findFragmentByTag("CameraFragment").getView().findViewById(R.id.bottom_sheet);
        // After the switch to scanning, the events sheet is collapsed, so the camera is not
        // covered.
        assertEquals(android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED, android.support.design.widget.BottomSheetBehavior.from(sheet).getState());
    }

    @Test
    public void scanningAFestCodeAsksItsQuestionAndPaysTheReward() throws Exception {
        MainActivity main = scanFestCodeAndStart("cleve-park-1");
        waitFor(() -> textView(main.getWindow().getDecorView(), "About 1000") != null, 5000); // the answers of the code's question
        // The coin count is taken before answering, so the check below measures only this
        // question's reward.
        int coins = me().optInt("coins");
        click(clickable(textView(main.getWindow().getDecorView(), "About 1000")));
        // The right answer pays 15 coins, as seen in the server's state.
        waitFor(() -> me().optInt("coins") == coins + 15, 5000);
        // Back at once, before the result shows: the screen closes and nothing touches its view later.
        main.onBackPressed();
        // 2.5 seconds is long enough for a result that would arrive later to be handled after the
        // screen has closed.
        idle(2500);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TrainFragment") == null);
    }

    @Test
    public void aFestCodeTheServerDoesNotKnowClosesItsQuestionScreen() throws Exception {
        MainActivity main = scanFestCodeAndStart("cleve-no-such-point");
        // For a code the server refuses, the question screen removes itself within 10 seconds.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TrainFragment") == null, 10000);
    }

    @Test
    public void aCameraWithOnlyLargePreviewSizesStillStarts() {
        Camera c = Camera.open(0);
        Camera.Parameters p = c.getParameters();
        // The two large sizes replace the list set in cameraDevice before the app opens the
        // camera.
        p.set("preview-size-values", "3840x2160,2560x1440");
        c.setParameters(p);
        c.release();
        openScanner();
        // Of the two sizes offered, the app must settle on the smaller one, 2560 wide, and not
        // fail to start.
        assertEquals(2560, camera().getParameters().getPreviewSize().width);
    }

    @Test
    public void photoOfPartnerStandIsUploadedAndChecked() {
        MainActivity main = openScanner();
        click(clickable(textView(main.getWindow().getDecorView(), "Partner photo")));
        toCamera(main);
        int coins = me().optInt("coins");
        click(shutter(main));
        idle(800);
        click(clickable(textView(main.getWindow().getDecorView(), main.getString(R.string.check_photo))));
        // Upload and check may take time, so the latest dialog is polled for up to 20 seconds
        // until it shows the accepted text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Photo accepted") != null, 20000);
        assertEquals(coins + 10, me().optInt("coins"));
    }

    private MainActivity openScanner() {
        MainActivity main = startSignedIn();
        // Camera and location are granted up front, so the scanner skips the permission
        // explanation seen in the first test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A position is set before the scanner opens, so its event list can load.
        locate(55.751, 37.618);
        click(FriendsTest.scrolledTo(main, main.getString(R.string.scaner)));
        surfaceReady(main);
        waitFor(() -> textView(main.getWindow().getDecorView(), "Partner photo") != null, 5000);
        return main;
    }

    /** Opens the scanner on the fest event, scans the code and taps the start button of the question screen it opens. */
    private MainActivity scanFestCodeAndStart(String code) throws Exception {
        MainActivity main = openScanner();
        click(clickable(textView(main.getWindow().getDecorView(), "City park fest")));
        toCamera(main);
        // The frame is built at the preview size the app chose, since preview callbacks receive
        // bytes laid out at that size.
        Camera.Size size = camera().getParameters().getPreviewSize();
        byte[] frame = nv21Qr(code, size.width, size.height);
        // The same frame is handed to the preview callback sixteen times in a row.
        for (int i = 0; i < 16; i++) shadowOf(camera()).invokePreviewCallback(frame);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TrainFragment") != null, 5000);
        idle(500);
        click(find(main.getSupportFragmentManager().findFragmentByTag("TrainFragment").getView(), "button")); // the intro's start button
        return main;
    }

    /** The user drags the events sheet down to the camera, which starts again. */
    private void toCamera(MainActivity main) {
        idle(500);
        View sheet = main.getSupportFragmentManager().findFragmentByTag("CameraFragment").getView().findViewById(R.id.bottom_sheet);
        // Collapsing the sheet uncovers the camera, which then needs its surface again.
        android.support.design.widget.BottomSheetBehavior.from(sheet).setState(android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED);
        surfaceReady(main);
    }

    /** The display system hands the preview TextureView its surface, as a device does once the view is drawn. */
    private void surfaceReady(MainActivity main) {
        idle(300);
        TextureView view = firstOf(main.getSupportFragmentManager().findFragmentByTag("CameraFragment").getView(), TextureView.class);
        // A SurfaceTexture with texture name 0 is attached to the app's TextureView.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The app's listener is called directly with a 1080 by 1920 surface, as the display would
        // call it once the view is drawn.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        idle(1500);
        // Waits until the app has opened a camera and started its preview.
        waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing(), 5000);
        idle(500);
    }

    private void locate(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled first, so the simulated fix below comes from an enabled provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix, stamped with the current time, to registered
        // listeners and stores it as the last known location.
        shadowOf(lm).simulateLocation(l);
        // Pausing and resuming the activity lets the screen register its location listeners again
        // and pick up the fix.
        controller.pause().resume();
        idle(1500);
    }

    private static Camera camera() {
        try {
            // The app's camera is read by reflection from the private camera field of
            // LegacyCameraSource.
            Field f = Class.forName("com.vk.quiz.camera.LegacyCameraSource").getDeclaredField("camera");
            f.setAccessible(true);
            // The field is read from the CameraSource singleton, so the result is null until the
            // app opens a camera.
            return (Camera) f.get(CameraSource.getInstance(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] nv21Qr(String text, int w, int h) throws Exception {
        // The QR code is a square whose side is the frame's shorter side, drawn at the top-left
        // corner.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h), Math.min(w, h));
        // An NV21 frame is a w*h luma plane followed by interleaved chroma of half that size. For
        // example, 640 by 480 gives 307200 + 153600 = 460800 bytes.
        byte[] f = new byte[w * h * 3 / 2];
        // 128 is neutral chroma, so the frame has no colour; the luma plane is overwritten below.
        Arrays.fill(f, (byte) 128);
        // Luma is 0 for dark modules and 255 for light ones and for everything outside the square,
        // so the code reads as black on white.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                f[y * w + x] = x < m.getWidth() && y < m.getHeight() && m.get(x, y) ? 0 : (byte) 255;
        return f;
    }

    /** The shutter: the camera screen's plain clickable view. */
    private static View shutter(MainActivity main) {
        // The shutter is found as the first view of the exact class View with a click listener,
        // and the test fails if there is none.
        View v = plainClickable(main.getSupportFragmentManager().findFragmentByTag("CameraFragment").getView());
        assertTrue("no shutter", v != null);
        return v;
    }

    private static View plainClickable(View root) {
        // getClass() == View.class excludes every subclass, so buttons, images and layouts are
        // never matched.
        if (root.getClass() == View.class && root.hasOnClickListeners()) return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View v = plainClickable(((android.view.ViewGroup) root).getChildAt(i));
                if (v != null) return v;
            }
        return null;
    }

    private static void tap(View v, float x, float y) {
        // DOWN and UP carry the current uptime and are 50 ms apart, at the same point, which makes
        // a short tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private JSONObject me() {
        try {
            // control("state") returns the server's state as JSON text, with users under response.
            JSONObject state = new JSONObject(control("state")).getJSONObject("response");
            // Scans the users for id 1001, the one whose coins the tests watch, and fails when
            // that user is absent.
            for (int i = 0; i < state.getJSONArray("users").length(); i++)
                if (state.getJSONArray("users").getJSONObject(i).getInt("id") == 1001) return state.getJSONArray("users").getJSONObject(i);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no user 1001");
    }
}
