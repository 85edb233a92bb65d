/*
 * Registers the device for push delivery. registerDevice reads the Firebase instance-ID token on
 * an io thread and hands it to the main thread. sendTokenToVk then sets the token on a device
 * model and calls QuizApi.registerDevice. The device model comes from the shared store; it is
 * built and saved only when it is absent or has no device ID, so later registrations reuse the
 * same device ID. Results of the API call are only logged.
 */
package com.vk.quiz.api;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.vk.quiz.Live;
import com.vk.quiz.helpers.DeviceInfo;
import com.vk.quiz.helpers.DebugLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.concurrent.TimeUnit;

import models.DeviceRegisterModel;

public class DeviceRegistrar {

    /**
     * Shared store that the device model is read from and, on first build, written to. It is
     * fetched once, when the instance is created.
     */
    private GiftManager store = GiftManager.QuizGameInfoFactory.getInstance();
    private QuizApi api;
    private Context appContext;

    private static DeviceRegistrar instance;

    /**
     * Slow path of getInstance: the synchronized recheck means two threads that both pass the
     * first null check still create only one instance.
     */
    private synchronized static void ensureInstance(){
        if (instance == null) {
            instance = new DeviceRegistrar();
        }
    }

    /**
     * Unsynchronized fast path; locking happens only while instance is still null.
     */
    public static DeviceRegistrar getInstance(){
        if (instance == null){
            DeviceRegistrar.ensureInstance();
        }
        return instance;
    }

    /**
     * Captures Live.appContext at construction, so the instance keeps whatever context Live held
     * at that moment.
     */
    public DeviceRegistrar() {
        api = QuizApi.getInstance();
        appContext = Live.appContext;
    }

    /**
     * The subscription returned below is not kept, so the request cannot be cancelled from here.
     */
    public void registerDevice() {
        DebugLog.info(this.getClass().getName(), "iiioanm registerDevice");
        DebugLog.info(this.getClass().getName(), "iiioanm checkPlayServices OK");

        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> e) {
                DebugLog.info(getClass().getName(), "iiioanm registerPushes call");
                // Synchronous token read on the io thread; the result can be null when Firebase
                // has not produced a token yet.
                String token = FirebaseInstanceId.getInstance().getToken();

                // A null or empty token ends subscribe without emitting or completing, so nothing
                // is sent and the observer gets no callback.
                if (token == null || token.length() == 0) {
                    return;
                }

                DebugLog.info(getClass().getName(), "iiioanm registerPushes token=" + token);
                // Completion follows the item at once, so debounce releases the item at completion
                // instead of waiting out the 8000 ms window.
                e.onNext(token);
                e.onComplete();
            }
        }).debounce(8000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()) // request in the background
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        onToken(s);
                    }

                    @Override
                    public void onComplete() {
                        DebugLog.info(getClass().getName(), "iiioanm registerPushes onComplete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.info(getClass().getName(), "iiioanm registerPushes onError e=" + e.toString());
                        e.printStackTrace();
                    }

                    // Runs on the main thread because of observeOn above, so the device model
                    // lookup and the API call start there.
                    public void onToken(String s) {
                        sendTokenToVk(s, appContext);
                    }
                });
    }

    /**
     * Returns the stored model when it has a device ID. Otherwise it builds one from appContext
     * through DeviceInfo and saves it, so the device ID stays stable once stored.
     */
    private DeviceRegisterModel getDeviceModel() {
        DeviceRegisterModel deviceRegisterModel = store.getDeviceRegister();
        DebugLog.info(this.getClass().getName(), "iiioanm getDeviceId 1 deviceRegisterModel" + deviceRegisterModel);
        if (deviceRegisterModel == null || deviceRegisterModel.getDeviceId() == null) {
            DebugLog.info(this.getClass().getName(), "iiioanm getDeviceId 1 deviceRegisterModel. NEEW");
            deviceRegisterModel = DeviceInfo.buildDeviceRegisterModel(appContext);
            store.putDeviceRegister(deviceRegisterModel);
            DebugLog.info(this.getClass().getName(), "iiioanm deviceRegisterModel deviceId" + deviceRegisterModel.getDeviceId());
        }

        DebugLog.info(this.getClass().getName(), "iiioanm getDeviceId deviceRegisterModel.getDeviceId()=" + deviceRegisterModel.getDeviceId());
        return deviceRegisterModel;
    }

    /**
     * Sends the token, device ID, settings and device model to QuizApi.registerDevice. The
     * observer only logs, and errors are printed, not retried here.
     */
    private void sendTokenToVk(String token, Context appContext) {
        DebugLog.info(this.getClass().getName(), "iiioanm sendToVk 1 token=" + token);
        DeviceRegisterModel deviceRegisterModel = getDeviceModel();

        DebugLog.info(this.getClass().getName(), "iiioanm sendToVk 2");
        // The token is set only on the model in memory; store.putDeviceRegister is called only when a new
        // model is built.
        deviceRegisterModel.setToken(token);
        DebugLog.info(this.getClass().getName(), "iiioanm sendToVk 3");

        // Each value is read back from the model, so the call carries the token that was just set.
        api.registerDevice(deviceRegisterModel.getToken(),
                deviceRegisterModel.getDeviceId(),
                deviceRegisterModel.getSettings(),
                deviceRegisterModel.getDeviceModel()
        ).subscribe(new io.reactivex.observers.DisposableObserver<Object>() {
            @Override
            public void onComplete() {
                DebugLog.info(this.getClass().getName(), "iiioanm registerDevice onComplete");
            }

            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onNext(Object o) {
                DebugLog.info(this.getClass().getName(), "iiioanm registerDevice onNext");
            }
        });
    }

}
