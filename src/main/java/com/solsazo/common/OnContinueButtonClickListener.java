package com.solsazo.common;

/**
 * Called when the user continues past a tip, or at once when the tip is turned off.
 */
public interface OnContinueButtonClickListener {
    /**
     * Runs from the Continue button, or directly from showTips's caller.
     */
    void OnButtonClickListener();
}
