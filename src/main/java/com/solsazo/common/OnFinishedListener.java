package com.solsazo.common;

/**
 * Runs on the thread that created the LongWaitingThread after OnRun has returned.
 */
public interface OnFinishedListener {
    void OnFinished();
}
