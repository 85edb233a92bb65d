// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// A user object of a reply (the fields the app reads).
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUser {
    public String first_name;
    public String photo_200;

    public VKApiUser(JSONObject from) {
        first_name = from.optString("first_name", "");
        photo_200 = from.optString("photo_200", null);
    }
}
