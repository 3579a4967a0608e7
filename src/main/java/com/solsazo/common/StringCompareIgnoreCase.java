package com.solsazo.common;

import java.util.Comparator;

/**
 * Compares two strings ignoring the case
 *
 */
public class StringCompareIgnoreCase implements Comparator<String> {

	@Override
	public int compare(String lhs, String rhs) {
		// "a" and "A" compare equal. A null on either side throws.
		return lhs.compareToIgnoreCase(rhs);
	}
}
