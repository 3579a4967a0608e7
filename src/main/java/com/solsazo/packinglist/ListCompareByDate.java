/*
 * Orders checklists for display: lists without a departure date go last, trips under way come
 * before upcoming ones, upcoming trips run earliest first, and finished trips follow, most recent
 * first. Each call compares departure and return dates against DateTime.today().
 */
package com.solsazo.packinglist;

import com.solsazo.common.DateTime;

import java.util.Comparator;

public class ListCompareByDate implements Comparator<Checklist> {

	@Override
	public int compare(Checklist first, Checklist second) {
		
		// If either checklist is null, the pair compares as equal.
		if (first != null && second != null) {
			
			if (first.getDepartureDate() == null && second.getDepartureDate() == null) {
				return 0;
			} else if (first.getDepartureDate() == null && second.getDepartureDate() != null) {
				return 1;
			} else if (first.getDepartureDate() != null && second.getDepartureDate() == null) {
				return -1;
			}
			
			// When both trips depart today or later, the earlier departure sorts first; equal
			// dates fall through to 0 at the end.
			if (!first.getDepartureDate().before(DateTime.today(), false) && !second.getDepartureDate().before(DateTime.today(), false)) {
				if (first.getDepartureDate().before(second.getDepartureDate(), false)) {
					return -1;
				} else if (first.getDepartureDate().after(second.getDepartureDate(), false)) {
					return 1;
				}
			}
			
			// Past trips: one still under way sorts before one that is over, as it does before an
			// upcoming trip below; otherwise the most recent sorts first.
			if (first.getDepartureDate().before(DateTime.today(), false) && second.getDepartureDate().before(DateTime.today(), false)) {
				if (isUnderWay(first) != isUnderWay(second)) {
					return isUnderWay(first) ? -1 : 1;
				}
				if (first.getDepartureDate().before(second.getDepartureDate(), false)) {
					return 1;
				} else if (first.getDepartureDate().after(second.getDepartureDate(), false)) {
					return -1;
				}
				return 0;
			}

			// Exactly one trip has departed here; if it is still under way it sorts first,
			// otherwise the upcoming trip does. For example, a trip that left yesterday and
			// returns tomorrow sorts before one leaving next week.
			if (first.getDepartureDate().before(DateTime.today(), false)) {
				if (first.getReturnDate() != null) {
					if (!first.getReturnDate().before(DateTime.today(), false)) {
						return -1;
					}
				}
				return 1;
			} else if (second.getDepartureDate().before(DateTime.today(), false)) {
				if (second.getReturnDate() != null) {
					if (!second.getReturnDate().before(DateTime.today(), false)) {
						return 1;
					}
				}
				return -1;
			}
		}

		return 0;
	}

	// A trip whose return date is today or later is still under way.
	private static boolean isUnderWay(Checklist list) {
		return list.getReturnDate() != null && !list.getReturnDate().before(DateTime.today(), false);
	}

}
