// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// An image to upload: a bitmap and how to encode it.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class VKUploadImage {
    public final Bitmap image;
    public final VKImageParameters parameters;

    public VKUploadImage(Bitmap image, VKImageParameters parameters) {
        this.image = image;
        this.parameters = parameters;
    }

    /** The bitmap encoded as the parameters say. */
    public byte[] getImageData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(parameters.format, Math.round(parameters.quality * 100), out);
        return out.toByteArray();
    }
}
