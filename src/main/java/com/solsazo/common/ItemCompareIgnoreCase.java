package com.solsazo.common;

import java.util.Comparator;

/**
 * Compares two Item object based on name ignoring the case
 *
 */
public class ItemCompareIgnoreCase implements Comparator<Item> {

	@Override
	public int compare(Item lhs, Item rhs) {
		// Throws NullPointerException if either item has a null name.
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}	
}
