/*
 * Contract for receiving pause, resume and destroy notifications from a lifecycle owner.
 */
package com.vk.quiz.helpers;

public interface LifecycleListener {
    void onPause();
    void onResume();
    void onDestroy();
}
