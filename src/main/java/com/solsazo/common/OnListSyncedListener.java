/*
 * Declares a callback that receives the name of a list once synced.
 */
package com.solsazo.common;

public interface OnListSyncedListener {
    void onListSynced(String listName);
}
