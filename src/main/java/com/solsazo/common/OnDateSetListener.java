package com.solsazo.common;

/**
 * Receives the date chosen in ApplicationUtility.showDatePicker.
 */
public interface OnDateSetListener {
    /**
     * A new DateTime for each choice, with the month numbered as the picker numbers it.
     */
    void onDateSet(DateTime datetime);
}
