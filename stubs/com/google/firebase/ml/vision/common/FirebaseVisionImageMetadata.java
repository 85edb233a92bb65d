// Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata (size, pixel format
// and rotation of a camera frame), written from the app's calls. QR decoding does not depend on the
// rotation, so it is not kept.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {
    public static final int ROTATION_90 = 1;

    private final int width;
    private final int height;
    private final int format;

    FirebaseVisionImageMetadata(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public static class Builder {
        private int width;
        private int height;
        private int format;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(width, height, format);
        }
    }
}
