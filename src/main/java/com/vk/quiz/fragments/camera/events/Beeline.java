/*
 * A plain event panel: it inflates the same row layout as the event list and fills in the event's
 * name, description and image. The scanning, height and location callbacks of Base do nothing
 * here, so this panel never checks GPS or loads points.
 */
package com.vk.quiz.fragments.camera.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.vk.quiz.R;
import com.vk.quiz.widgets.CleverImage;

import models.CameraQREventModel;

public class Beeline extends Base {

    private TextView titleView;
    private TextView descriptionView;
    private CleverImage imageView;

    public Beeline(Context context) {
        super(context);
    }

    public Beeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Beeline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // Runs from Base's constructor, so the three view fields are set before showEvent can be
        // called. Unlike the list rows, the image radius is not set here.
        LayoutInflater.from(getContext()).inflate(R.layout.camera_view_bottom_sheet_event_item, this);
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
        imageView = findViewById(R.id.image_view);
    }

    @Override
    public void showEvent(CameraQREventModel cameraQREventModel) {
        setCameraQREventModelData(cameraQREventModel);
    }

    /**
     * Left empty because this panel has no scanner or location views to update.
     */
    @Override
    public void onHeightChanged(int height) {

    }

    @Override
    public void startScanning() {

    }

    @Override
    public void pauseScanning() {

    }

    @Override
    public void clearLocations() {

    }

    /**
     * The image is loaded without the disk cache, the same way the list rows load it.
     */
    private void setCameraQREventModelData(CameraQREventModel cameraQREventModel) {
        titleView.setText(cameraQREventModel.getName());
        descriptionView.setText(cameraQREventModel.getDescription());
        imageView.loadWithoutDiskCache(cameraQREventModel.getImageURL());
    }

}
