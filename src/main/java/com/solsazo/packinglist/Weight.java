package com.solsazo.packinglist;

/**
 * A weight in pounds plus ounces, as returned by Item.getUnitWeightInPounds and Item.getTotalWeight.
 */
public class Weight {
	/**
	 * A plain holder: setting one field does not adjust the other.
	 */
	private double weightInPounds;
	private double weightInOunces;

	public double getWeightInPounds() {
		return weightInPounds;
	}
	public void setWeightInPounds(double weightInPounds) {
		this.weightInPounds = weightInPounds;
	}
	public double getWeightInOunces() {
		return weightInOunces;
	}
	public void setWeightInOunces(double weightInOunces) {
		this.weightInOunces = weightInOunces;
	}
}
