/*
 * Re-registers the device through DeviceRegistrar whenever Firebase reports a refreshed instance
 * token; the registrar is fetched once, when the service object is created.
 */
package com.vk.quiz.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.vk.quiz.api.DeviceRegistrar;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    DeviceRegistrar registrar = DeviceRegistrar.getInstance();

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        if(registrar != null) {
            registrar.registerDevice();
        }
    }
}
