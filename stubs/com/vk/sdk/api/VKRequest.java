// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// An API method call: POSTs the method's parameters (plus access_token and v) form-encoded to
// <server>method/<name> on a background thread and hands the reply to its listener on the main looper:
// {"response": ...} as a VKResponse, {"error": {...}} or a failed connection as a VKError.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.httpClient.VKHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VKRequest {

    /** Callbacks of a request, run on the main looper. Override the ones you need. */
    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        /** Called when one attempt fails and another follows (this stand-in makes one attempt only). */
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "VKRequest");
        t.setDaemon(true);
        return t;
    });
    private static Handler main;

    public final String methodName;
    /** Kept for callers; this stand-in shows no UI either way. */
    public boolean shouldInterruptUI;

    private final VKParameters methodParameters;
    private VKRequestListener requestListener;

    public VKRequest(String method) {
        this(method, null);
    }

    public VKRequest(String method, VKParameters parameters) {
        this.methodName = method;
        this.methodParameters = parameters != null ? parameters : new VKParameters();
    }

    /** The method's own parameters (without access_token and v). */
    public VKParameters getMethodParameters() {
        return methodParameters;
    }

    public void addExtraParameter(String key, Object value) {
        methodParameters.put(key, value);
    }

    public void setRequestListener(VKRequestListener listener) {
        this.requestListener = listener;
    }

    /** Sets the listener and sends the request. */
    public void executeWithListener(VKRequestListener listener) {
        setRequestListener(listener);
        EXECUTOR.execute(this::run);
    }

    /** Adds what every call carries: access_token (when signed in) and v (unless set). */
    public static void putPreparedParameters(VKParameters parameters, String methodName, VKAccessToken token) {
        if (token != null && token.accessToken != null) {
            parameters.put("access_token", token.accessToken);
        }
        String version = VKSdk.getApiVersion();
        if (version != null && !parameters.containsKey("v")) {
            parameters.put("v", version);
        }
    }

    /** POSTs a method call (adding access_token and v) to the server and returns the reply body. */
    protected static String callMethod(String method, VKParameters parameters) throws Exception {
        VKParameters all = new VKParameters();
        all.putAll(parameters);
        VKAccessToken token = VKAccessToken.currentToken();
        putPreparedParameters(all, method, token);
        return VKHttpClient.postForm(VKHttpClient.getBaseUrl(token, true, method), all.getString());
    }

    /** Does the call; returns the reply body. Subclasses may make several calls. */
    protected String perform() throws Exception {
        return callMethod(methodName, methodParameters);
    }

    private void run() {
        String body;
        JSONObject json;
        try {
            body = perform();
            json = new JSONObject(body);
        } catch (ApiErrorException e) {
            deliverError(VKError.fromReply(this, e.error));
            return;
        } catch (Exception e) {
            deliverError(VKError.httpFailure(this, e));
            return;
        }
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            deliverError(VKError.fromReply(this, error));
        } else if (!json.has("response")) {
            deliverError(VKError.httpFailure(this, new JSONException("reply has no \"response\": " + body)));
        } else {
            final VKResponse response = new VKResponse(this, json, body);
            mainHandler().post(() -> {
                VKRequestListener listener = requestListener;
                if (listener != null) {
                    listener.onComplete(response);
                }
            });
        }
    }

    private void deliverError(final VKError error) {
        mainHandler().post(() -> {
            VKRequestListener listener = requestListener;
            if (listener != null) {
                listener.onError(error);
            }
        });
    }

    private static synchronized Handler mainHandler() {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    /** Thrown by a step of a multi-step request when the server answers with an error reply. */
    protected static class ApiErrorException extends Exception {
        final JSONObject error;

        protected ApiErrorException(JSONObject error) {
            super(error.optString("error_msg"));
            this.error = error;
        }
    }
}
