// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// Sign-in shows no browser and no sign-in screen: login() asks the game server stand-in for a token
// (GET <server>auth/token?user_id=<quiz.user.id>; without that setting the server picks its default user),
// stores it and hands the outcome to the activity's onActivityResult (request code VK_SDK_REQUEST_CODE),
// where the app passes it on to onActivityResult(..., VKCallback) below.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.httpClient.VKHttpClient;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.net.URLEncoder;

public class VKSdk {
    /** System property naming the user to sign in as; unset = the server's default user. */
    public static final String USER_ID_PROPERTY = "quiz.user.id";
    /** Request code of the sign-in result delivered to the activity. */
    public static final int VK_SDK_REQUEST_CODE = 0x5d4b;

    private static final String EXTRA_ERROR_CODE = "com.vk.sdk.error_code";
    private static final String EXTRA_ERROR_MESSAGE = "com.vk.sdk.error_msg";

    private static volatile String apiVersion;

    /** Keeps the application context (for the stored token) and the API version sent as v. */
    public static void customInitialize(Context context, int appId, String apiVersion) {
        VKUIHelper.setApplicationContext(context);
        VKSdk.apiVersion = apiVersion;
    }

    /** The API version given to customInitialize (sent as v), or null. */
    public static String getApiVersion() {
        return apiVersion;
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    /**
     * Gets a token from the server on a background thread, stores it, then calls the activity's
     * onActivityResult(VK_SDK_REQUEST_CODE, RESULT_OK or RESULT_CANCELED, data) on the main looper.
     * The scopes are not checked.
     */
    public static void login(final Activity activity, String... scope) {
        Thread thread = new Thread(() -> {
            int resultCode;
            Intent data = new Intent();
            try {
                String url = VKHttpClient.getVKUrl() + "auth/token";
                String userId = System.getProperty(USER_ID_PROPERTY);
                if (userId != null && !userId.trim().isEmpty()) {
                    url += "?user_id=" + URLEncoder.encode(userId.trim(), "UTF-8");
                }
                JSONObject reply = new JSONObject(VKHttpClient.get(url));
                JSONObject error = reply.optJSONObject("error");
                if (error != null) {
                    data.putExtra(EXTRA_ERROR_CODE, error.optInt("error_code"));
                    data.putExtra(EXTRA_ERROR_MESSAGE, error.optString("error_msg"));
                    resultCode = Activity.RESULT_CANCELED;
                } else {
                    VKAccessToken token = new VKAccessToken(reply.getString("access_token"), reply.getString("user_id"));
                    VKAccessToken.replaceToken(token);
                    resultCode = Activity.RESULT_OK;
                }
            } catch (Exception e) {
                data.putExtra(EXTRA_ERROR_CODE, VKError.HTTP_FAILED);
                data.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e));
                resultCode = Activity.RESULT_CANCELED;
            }
            final int code = resultCode;
            new Handler(Looper.getMainLooper()).post(() -> deliverResult(activity, code, data));
        }, "VKSdk.login");
        thread.setDaemon(true);
        thread.start();
    }

    /** Activity.onActivityResult is protected: it is called the way the framework would, by reflection. */
    private static void deliverResult(Activity activity, int resultCode, Intent data) {
        if (activity.isFinishing()) {
            return;
        }
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(activity, VK_SDK_REQUEST_CODE, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot deliver the sign-in result", e);
        }
    }

    /**
     * Handles the sign-in result: false if requestCode is not the sign-in's; else the callback gets the
     * stored token or the error, and true is returned.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        VKAccessToken token = VKAccessToken.currentToken();
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.onResult(token);
        } else {
            VKError error = new VKError(data != null ? data.getIntExtra(EXTRA_ERROR_CODE, VKError.HTTP_FAILED) : VKError.HTTP_FAILED);
            error.errorMessage = data != null ? data.getStringExtra(EXTRA_ERROR_MESSAGE) : "sign-in cancelled";
            error.errorReason = "sign-in";
            callback.onError(error);
        }
        return true;
    }

    /** Clears the stored token (trackers hear of it). */
    public static void logout() {
        VKAccessToken.replaceToken(null);
    }
}
