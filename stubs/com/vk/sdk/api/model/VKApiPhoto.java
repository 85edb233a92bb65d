// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// A photo object of a reply (the fields the app reads).
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiPhoto {
    public int id;
    public int owner_id;

    public VKApiPhoto(JSONObject from) {
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
    }
}
