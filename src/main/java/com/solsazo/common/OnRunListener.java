package com.solsazo.common;

/**
 * Work that LongWaitingThread runs on its worker thread.
 */
public interface OnRunListener {
    /**
     * Runs on the worker thread, so it must not touch views.
     */
    void OnRun();
}
