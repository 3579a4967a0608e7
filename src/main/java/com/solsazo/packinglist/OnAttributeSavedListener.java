package com.solsazo.packinglist;

/**
 * Callback fired after an attribute is saved, given its attribute type.
 */
public interface OnAttributeSavedListener {
	void onAttributeSaved(int attributeType);
}
