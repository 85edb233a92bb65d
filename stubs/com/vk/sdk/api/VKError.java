// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// A failed request or sign-in: either an error reply of the server ({"error": {"error_code": N,
// "error_msg": "..."}}, then apiError holds it) or a failure to reach or read the server (apiError null).
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKError {
    /** errorCode of a failure that is no error reply of the server (no connection, unreadable reply). */
    public static final int HTTP_FAILED = -1;

    public int errorCode;
    public String errorMessage;
    public String errorReason;
    /** The server's error reply, or null when the server gave none. */
    public VKError apiError;
    /** The request that failed (null for sign-in). */
    public VKRequest request;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    /** A failure to reach or read the server. */
    public static VKError httpFailure(VKRequest request, Throwable cause) {
        VKError error = new VKError(HTTP_FAILED);
        error.errorMessage = String.valueOf(cause.getMessage());
        error.errorReason = cause.getClass().getSimpleName();
        error.request = request;
        return error;
    }

    /** An error reply: {@code error} is the object under "error". */
    public static VKError fromReply(VKRequest request, JSONObject error) {
        VKError api = new VKError(error.optInt("error_code", 0));
        api.errorMessage = error.optString("error_msg", "");
        api.errorReason = "api";
        api.request = request;
        VKError outer = new VKError(api.errorCode);
        outer.errorMessage = api.errorMessage;
        outer.errorReason = api.errorReason;
        outer.apiError = api;
        outer.request = request;
        return outer;
    }

    @Override
    public String toString() {
        return "VKError{errorCode=" + errorCode + ", errorMessage=" + errorMessage + ", errorReason=" + errorReason
                + (apiError != null && apiError != this ? ", apiError=" + apiError.errorCode : "") + "}";
    }
}
