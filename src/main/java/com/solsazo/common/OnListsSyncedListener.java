/*
 * Declares a single no-argument callback for when the lists have finished syncing.
 */
package com.solsazo.common;

public interface OnListsSyncedListener {
    void onListsSynced();
}
