package com.solsazo.packinglist;

/**
 * Callback fired after an attribute is saved, given its index.
 */
public interface OnAttributeSavedListener {
	void onAttributeSaved(int index);
}
