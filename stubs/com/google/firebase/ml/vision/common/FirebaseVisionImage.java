// Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImage (a frame handed to a
// detector), written from the app's calls: a camera preview frame as a byte array with its metadata.
// The detector stand-in reads its luminance (the Y plane that NV21 and YV12 frames start with).
package com.google.firebase.ml.vision.common;

import android.graphics.ImageFormat;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

public class FirebaseVisionImage {
    private final byte[] bytes;
    private final FirebaseVisionImageMetadata metadata;

    private FirebaseVisionImage(byte[] bytes, FirebaseVisionImageMetadata metadata) {
        this.bytes = bytes;
        this.metadata = metadata;
    }

    public static FirebaseVisionImage fromByteArray(byte[] bytes, FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage(bytes, metadata);
    }

    /** The frame's luminance for ZXing; QR decoding does not depend on the frame's rotation. */
    public LuminanceSource getLuminanceSource() {
        int format = metadata.getFormat();
        if (format != ImageFormat.NV21 && format != ImageFormat.YV12) {
            throw new IllegalArgumentException("Unsupported image format " + format);
        }
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        if (width <= 0 || height <= 0 || bytes == null || bytes.length < width * height) {
            throw new IllegalArgumentException("Frame of " + (bytes == null ? 0 : bytes.length)
                    + " bytes does not hold " + width + "x" + height);
        }
        return new PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false);
    }
}
