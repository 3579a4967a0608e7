/*
 * Orders items so unchecked (unpacked) ones sort before checked ones; two items in the same state
 * compare equal.
 */
package com.solsazo.packinglist;

import java.util.Comparator;

public class ItemCompareByPacked implements Comparator<Item> {
	@Override
	public int compare( Item element1,
            Item element2 ) {
		
		if ( element1.isChecked() && !element2.isChecked()) return 1;
		
		if ( !element1.isChecked() && element2.isChecked()) return -1;
		
		return 0;
	}
}
