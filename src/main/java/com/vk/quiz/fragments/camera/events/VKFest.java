/*
 * Shows an event's details above a nearby-points view, which is filled with locations loaded from
 * the repository for that event. showEvent resets the panel, checks GPS and readiness, and then
 * subscribes to the location load. The single held subscription is disposed when a new event is
 * shown or the view detaches. The points view calls back into this class: a tap expands the sheet,
 * and no points left, compass calibration or a missing magnetic sensor replace the points view
 * with a warning block.
 */
package com.vk.quiz.fragments.camera.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.helpers.QuizUtils;
import com.vk.quiz.widgets.CleverImage;
import com.vk.quiz.widgets.CleverTextView;
import com.vk.quiz.widgets.NearbyPointsView;

import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import models.CameraQREventModel;
import models.LocationPoint;

public class VKFest extends Base implements NearbyPointsView.NearbyPointsListener {

    private TextView titleView;
    private TextView descriptionView;
    private CleverImage imageView;
    private NearbyPointsView nearbyPointsView;
    private ViewGroup warnView;
    private CleverTextView warnTitleView;
    private CleverTextView warnSubtitleView;
    private View warnIconView;
    private Disposable locationsDisposable;

    public VKFest(Context context) {
        super(context);
    }

    public VKFest(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VKFest(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.camera_bottom_sheet_event_vk_fest, this);
        nearbyPointsView = findViewById(R.id.nearby_points_view);
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
        imageView = findViewById(R.id.image_view);

        warnView = findViewById(R.id.warn_view);
        warnTitleView = findViewById(R.id.warn_title);
        warnSubtitleView = findViewById(R.id.warn_subtitle);
        warnIconView = findViewById(R.id.warn_icon);

        imageView.setRadius(QuizUtils.dpToPx(12.0F));

        // The current user is handed to the points view only here, at construction, not each time
        // an event is shown.
        nearbyPointsView.setUserModel(repository.getCurrentUser());
        nearbyPointsView.setListener(this);
    }

    @Override
    public void showEvent(final CameraQREventModel cameraQREventModel) {
        // Drops the previous event's pending load so that its late result cannot overwrite this
        // event's points.
        if (locationsDisposable != null) {
            locationsDisposable.dispose();
            locationsDisposable = null;
        }
        // Clears any earlier warning and shows the points view before the checks, so the panel
        // looks the same even when an early return follows.
        warnView.setVisibility(View.GONE);
        nearbyPointsView.setVisibility(VISIBLE);
        setCameraQREventModelData(cameraQREventModel);

        // With GPS off, the dialog is shown and no locations load, but the event's text and image
        // are already filled in.
        if (!checkGpsEnabled()) {
            return;
        }

        if (!isReady()) {
            return;
        }

        // First pass with a null list and the event's visible distance, so the view is reset while
        // the load runs.
        showLocations(null, cameraQREventModel.getVisibleDistance());
        nearbyPointsView.setLookingForPoints(true);
        // Only the callback that receives the point list redraws the points, with the same visible
        // distance. onComplete is empty; onNext and onError end the looking-for-points state.
        locationsDisposable = repository.loadLocations(cameraQREventModel.getId()).subscribeWith(new DisposableObserver<List<LocationPoint>>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(List<LocationPoint> locationPoints) {
                onLocationsLoaded(locationPoints);
            }

            @Override
            public void onError(Throwable e) {
                nearbyPointsView.setLookingForPoints(false);
            }

            private void onLocationsLoaded(List<LocationPoint> locationPoints) {
                nearbyPointsView.setLookingForPoints(false);
                showLocations(locationPoints, cameraQREventModel.getVisibleDistance());
            }
        });
    }

    /**
     * Called twice per event, first with null and then with the loaded list. Each call resets the
     * view, then applies the distance, then the points.
     */
    private void showLocations(List<LocationPoint> locationPoints, int visibleDistance) {
        nearbyPointsView.reset();
        nearbyPointsView.setMaxVisibleDistance(visibleDistance);
        nearbyPointsView.setLocations(locationPoints);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing here keeps the load callbacks from touching views after the panel leaves the
        // window.
        if (locationsDisposable != null) {
            locationsDisposable.dispose();
            locationsDisposable = null;
        }
    }

    @Override
    public void onHeightChanged(int nearbyCollapsedHeight) {
    }

    @Override
    public void startScanning() {
        nearbyPointsView.start();
    }

    @Override
    public void pauseScanning() {
        nearbyPointsView.stop();
    }

    @Override
    public void clearLocations() {
        resetLocations();
    }

    @Override
    public void onTap() {
        // Asks the host to expand first, then passes sheet state 4 to it. Nothing happens without
        // a listener.
        if (listener != null) {
            listener.onExpandRequested();
            listener.setBottomSheetState(4);
        }
    }

    @Override
    public void onNoPoints() {
        // Stops and resets the points view before swapping it for the warning. Both title and
        // subtitle use the no-codes string.
        resetLocations();
        showWarning(R.string.no_codes_anymore, R.string.no_codes_anymore, R.drawable.ic_scan_49dp);
    }

    /**
     * Shows the warning and hides the points view. Only showEvent and
     * onNearChanged(false) bring the points view back.
     */
    private void showWarning(int titleResId, int subtitleResId, int iconResId) {
        warnView.setVisibility(VISIBLE);
        warnTitleView.setText(titleResId);
        warnSubtitleView.setText(subtitleResId);
        warnIconView.setBackgroundResource(iconResId);
        nearbyPointsView.setVisibility(GONE);
    }

    @Override
    public void onNearChanged(boolean needed) {
        // A true value shows the calibration warning. A false value restores the points view and
        // also hides any other warning, including the no-points one.
        if (needed) {
            showWarning(R.string.compass_calibration_need,
                    R.string.compass_calibration_need_desrc, R.drawable.ic_compass);
        } else {
            nearbyPointsView.setVisibility(VISIBLE);
            warnView.setVisibility(GONE);
        }
    }

    @Override
    public void onMagneticUnavailable() {
        // Like the calibration warning, this only hides the points view. Only onNoPoints also
        // stops and resets it.
        showWarning(R.string.device_not_suppoted, R.string.device_not_suppoted_desc, R.drawable.emoji_72);
    }

    /**
     * Shared by clearLocations and onNoPoints: stops the points view, then resets it.
     */
    private void resetLocations() {
        nearbyPointsView.stop();
        nearbyPointsView.reset();
    }

    private void setCameraQREventModelData(CameraQREventModel cameraQREventModel) {
        titleView.setText(cameraQREventModel.getName());
        descriptionView.setText(cameraQREventModel.getDescription());
        imageView.loadWithoutDiskCache(cameraQREventModel.getImageURL());
    }

}
