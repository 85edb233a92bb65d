package com.vk.quiz.camera;

/**
 * A camera preview size (width and height in pixels), as offered by the camera and chosen by
 * CameraSource.selectPreviewSize.
 */
public class PreviewSize {

    private final int width;
    private final int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
