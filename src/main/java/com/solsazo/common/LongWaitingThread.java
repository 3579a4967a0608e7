/*
 * Runs an OnRunListener on this background thread and then, through a message, runs the
 * OnFinishedListener on the Looper thread that built the object. Either listener may be null.
 */
package com.solsazo.common;

import android.os.Handler;
import android.os.Message;

public class LongWaitingThread extends Thread {
    private OnRunListener onRunListener;
    private OnFinishedListener onFinishedListener;

    public LongWaitingThread(OnRunListener onRunListener, OnFinishedListener onFinishedListener) {
        this.onRunListener = onRunListener;
        this.onFinishedListener = onFinishedListener;
    }
    @Override
    public void run() {
        if (onRunListener != null) {
            onRunListener.OnRun();
        }
        // Sent only after OnRun returns, so the finish code sees all of its work.
        handler.sendEmptyMessage(0);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, and
     * construction fails on a thread without one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (onFinishedListener != null)
                onFinishedListener.OnFinished();
        }
    };
}
