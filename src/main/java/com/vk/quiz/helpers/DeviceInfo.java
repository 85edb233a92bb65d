/*
 * Gathers device identity for registration. buildDeviceRegisterModel fills a DeviceRegisterModel
 * with the secure Android ID, the OS release string and a combined manufacturer-and-model string,
 * using the two public helpers that callers can also use on their own.
 */
package com.vk.quiz.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import models.DeviceRegisterModel;

public class DeviceInfo {

    /**
     * The push settings go to the model as a JSON string. The device year is a constant, not read
     * from the device.
     */
    public static DeviceRegisterModel buildDeviceRegisterModel(Context context) {
        DebugLog.info("DeviceRegisterModel", "iiioanm getDeviceRegisterModel 1");

        DeviceRegisterModel m = new DeviceRegisterModel();
        // ANDROID_ID is read from Settings.Secure through the context's content resolver.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        DebugLog.info("DeviceRegisterModel", "iiioanm getDeviceRegisterModel 2 deviceId=" + deviceId);
        m.setDeviceId(deviceId);
        m.setDeviceYear(2016);
        m.setSystemVersion(getSystemVersion());
        m.setDeviceModel(getDeviceModel());
        DebugLog.info("DeviceRegisterModel", "iiioanm getDeviceRegisterModel 3");
        // Every notification type listed in this JSON is set to "off".
        m.setSettings("{\"chat\":\"off\",\"friend\":\"off\",\"friend_found\":\"off\",\"friend_accepted\":\"off\",\"reply\":\"off\",\"comment\":\"off\",\"mention\":\"off\",\"like\":\"off\",\"repost\":\"off\",\"wall_post\":\"off\",\"wall_publish\":\"off\",\"group_invite\":\"off\",\"group_accepted\":\"off\",\"event_soon\":\"off\",\"tag_photo\":\"off\",\"app_request\":\"off\",\"sdk_open\":\"off\",\"new_post\":\"off\",\"birthday\":\"off\"}");
        DebugLog.info("DeviceRegisterModel", "iiioanm getDeviceRegisterModel 4");
        return m;
    }

    public static String getSystemVersion() {
        String systemVersion = "";
        try {
            // String.valueOf turns a null release into the text "null" instead of throwing. If an
            // exception occurs, the result stays the empty string.
            systemVersion = String.valueOf(Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return systemVersion;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (manufacturer == null) {
            manufacturer = "unknown";
        }

        if (model == null) {
            model = "unknown";
        }
        // The parts are joined with no separator: manufacturer "Maker" and model "One" give
        // "MakerOne". A null part becomes "unknown".
        return manufacturer + model;
    }
}
