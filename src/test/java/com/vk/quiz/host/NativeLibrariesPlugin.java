package com.vk.quiz.host;

import com.facebook.soloader.SoLoader;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric host setup: the host has no native library folder for the app, so Fresco's SoLoader is put in its
 * test mode (loading through System.loadLibrary) before the Application starts Fresco.
 */
public class NativeLibrariesPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        SoLoader.setInTestMode();
    }
}
