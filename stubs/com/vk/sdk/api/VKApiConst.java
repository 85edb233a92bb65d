// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// Names of request parameters the app sets.
package com.vk.sdk.api;

public class VKApiConst {
    public static final String FIELDS = "fields";
    public static final String MESSAGE = "message";
    public static final String ATTACHMENTS = "attachments";
}
