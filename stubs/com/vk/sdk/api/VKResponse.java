// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// A successful reply ({"response": ...}) of a request.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    /** The request this reply answers. */
    public VKRequest request;
    /** The whole reply, e.g. {"response": [...]}. */
    public JSONObject json;
    /** The reply body as received. */
    public String responseString;

    public VKResponse(VKRequest request, JSONObject json, String responseString) {
        this.request = request;
        this.json = json;
        this.responseString = responseString;
    }
}
