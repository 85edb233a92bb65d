// Stand-in for the app maker's SDK (com.vk.sdk), written from this app's callers: plain, no real sign-in.
// Outcome of an operation such as sign-in (see VKSdk.onActivityResult).
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}
