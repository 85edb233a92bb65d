/*
 * Background thread with its own Looper that runs posted Runnables in order. The constructor names
 * and starts the thread. run prepares the Looper, creates the Handler and then opens readyLatch,
 * so post, postDelayed and removeCallbacks block until the Handler exists. Messages sent to that
 * Handler are passed to dispatchMessage.
 */
package com.vk.quiz.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class DispatchQueue extends Thread {
    /**
     * volatile so that the Handler created on the queue thread is visible to callers once the
     * latch opens.
     */
    private volatile Handler handler = null;
    private CountDownLatch readyLatch = new CountDownLatch(1);

    public DispatchQueue(String threadName) {
        setName(threadName);
        start();
    }

    /**
     * Any error is swallowed, including an interrupted wait on the latch.
     */
    public void removeCallbacks(Runnable runnable) {
        try {
            readyLatch.await();
            handler.removeCallbacks(runnable);
        } catch (Throwable e) {
        }
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, long delay) {
        try {
            readyLatch.await();
            // A zero or negative delay queues the Runnable to run as soon as possible.
            if (delay <= 0) {
                handler.post(runnable);
            } else {
                handler.postDelayed(runnable, delay);
            }
        } catch (Throwable e) {
            QuizUtils.noop("DispatchQueue error:" + e.getMessage());
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                DispatchQueue.this.dispatchMessage(msg);
            }
        };

        readyLatch.countDown();
        Looper.loop();
    }

    /**
     * Does nothing here; a subclass overrides it to handle Messages sent to the queue's Handler.
     */
    public void dispatchMessage(Message msg) {
    }
}
