// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// Ready-made requests: the wall photo upload (photos.getWallUploadServer, multipart upload of field
// "photo" to the upload_url it names, then photos.saveWallPhoto with the upload's reply), whose listener
// gets the reply of photos.saveWallPhoto.
package com.vk.sdk.api;

import com.vk.sdk.api.httpClient.VKHttpClient;
import com.vk.sdk.api.photo.VKUploadImage;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

public class VKApi {

    /** To the signed-in user's own wall: the app passes 0 for both ids. */
    public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, long groupId) {
        return new WallPhotoUpload(image);
    }

    private static class WallPhotoUpload extends VKRequest {
        private final VKUploadImage image;

        WallPhotoUpload(VKUploadImage image) {
            super("photos.saveWallPhoto");
            this.image = image;
        }

        @Override
        protected String perform() throws Exception {
            JSONObject server = checked(callMethod("photos.getWallUploadServer", new VKParameters()));
            String uploadUrl = server.getJSONObject("response").getString("upload_url");
            uploadUrl = new URL(new URL(VKHttpClient.getVKUrl()), uploadUrl).toString();

            JSONObject uploaded = checked(VKHttpClient.postMultipart(uploadUrl, "photo",
                    "photo." + image.parameters.fileExtension(), image.parameters.mimeType(), image.getImageData()));

            VKParameters save = new VKParameters();
            for (Iterator<String> keys = uploaded.keys(); keys.hasNext(); ) {
                String key = keys.next();
                save.put(key, uploaded.get(key));
            }
            getMethodParameters().putAll(save);
            return callMethod(methodName, save);
        }

        private static JSONObject checked(String body) throws Exception {
            JSONObject json = new JSONObject(body);
            Object error = json.opt("error");
            if (error instanceof JSONObject) {
                throw new ApiErrorException((JSONObject) error);
            } else if (error != null) {
                throw new IOException("upload failed: " + error);
            }
            return json;
        }
    }
}
