// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// How an image is encoded for upload.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKImageParameters {
    public final Bitmap.CompressFormat format;
    /** 0..1 */
    public final float quality;

    private VKImageParameters(Bitmap.CompressFormat format, float quality) {
        this.format = format;
        this.quality = quality;
    }

    /** JPEG at the given quality (0..1). */
    public static VKImageParameters jpgImage(float quality) {
        return new VKImageParameters(Bitmap.CompressFormat.JPEG, quality);
    }

    public String fileExtension() {
        return format == Bitmap.CompressFormat.JPEG ? "jpg" : format.name().toLowerCase();
    }

    public String mimeType() {
        return format == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/" + format.name().toLowerCase();
    }
}
