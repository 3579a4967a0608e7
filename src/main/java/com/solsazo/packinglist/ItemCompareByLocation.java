/*
 * Orders items by calling compareTo on their locations, so every item compared needs a location
 * set.
 */
package com.solsazo.packinglist;

import java.util.Comparator;

public class ItemCompareByLocation implements Comparator<Item> {
	@Override
	public int compare( Item element1,
            Item element2 ) {
		
		return element1.getLocation().compareTo(element2.getLocation());
	}
}
