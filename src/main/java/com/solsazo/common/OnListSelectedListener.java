/*
 * Declares a single no-argument callback for when a list is selected.
 */
package com.solsazo.common;

public interface OnListSelectedListener {
    void onListSelected();
}
