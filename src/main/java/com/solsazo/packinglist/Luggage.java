/*
 * Luggage is an Attribute that has its own weight in grams, ounces and pounds, and getTotalWeight
 * adds it to the weights of its items before formatting the sum. It is passed between components
 * as a Parcelable and saved as an XML item element. Only the name and the three weights are
 * written to the parcel, and CREATOR must read them in the same order they are written.
 */
package com.solsazo.packinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.Utility;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Luggage extends Attribute {

	/**
	 * The three units are independent stored values, not conversions of one another; each unit is
	 * summed separately.
	 */
	private double weightInGrams;
	private double weightInOunces;
	private double weightInPounds;

	public double getWeightInGrams() {
		return weightInGrams;
	}
	public void setWeightInGrams(double weightInGrams) {
		this.weightInGrams = weightInGrams;
	}
	public double getWeightInOunces() {
		return weightInOunces;
	}
	public void setWeightInOunces(double weightInOunces) {
		this.weightInOunces = weightInOunces;
	}
	public double getWeightInPounds() {
		return weightInPounds;
	}
	public void setWeightInPounds(double weightInPounds) {
		this.weightInPounds = weightInPounds;
	}

	/**
	 * Items are filtered by the two flags, only their positive weights are added, and then the
	 * luggage's own weights are added in every case. For example, a checked 200 g item, an
	 * unchecked 300 g item and a 1000 g bag with fetchCheckedOnly set give 1200 g. A null item
	 * list leaves only the bag's own weight.
	 */
	public String getTotalWeight(boolean weightOption, boolean fetchCheckedOnly, boolean showActiveOnly) {

		double pile_pounds = 0;
		double pile_ounces = 0;
		double pile_grams = 0;

		ArrayList<Item> items = getItems();
		if (items != null) {
			for (Item item : getItems()) {
				// skip inactive items when only active ones count, and unchecked ones when only checked ones count
				if (!(showActiveOnly && !item.isActive())
						&& !(fetchCheckedOnly && !item.isChecked())) {
					if (item.getWeightInGrams() > 0) {
						pile_grams += item.getWeightInGrams();
					}
					if (item.getWeightInOunces() > 0) {
						pile_ounces += item.getWeightInOunces();
					}
					if (item.getWeightInPounds() > 0) {
						pile_pounds += item.getWeightInPounds();
					}
				}
			}
		}

		pile_grams += getWeightInGrams();
		pile_ounces += getWeightInOunces();
		pile_pounds += getWeightInPounds();

		// weightOption is passed straight to getWeightText, which chooses the output format.
		return PackingListApplication.getWeightText(weightOption, pile_pounds, pile_ounces, pile_grams);
	}

	/**
	 * Used by CREATOR, which then fills the fields from the parcel.
	 */
	public Luggage() {		
	}

	public Luggage(String name) {
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeDouble(weightInGrams);
		out.writeDouble(weightInOunces);
		out.writeDouble(weightInPounds);
	}

	public static final Parcelable.Creator<Luggage> CREATOR
	= new Parcelable.Creator<Luggage>() {
		@Override
		public Luggage createFromParcel(Parcel in) {
			Luggage luggage = new Luggage();
			luggage.name = in.readString();
			luggage.weightInGrams = in.readDouble();
			luggage.weightInOunces = in.readDouble();
			luggage.weightInPounds = in.readDouble();
			return luggage;
		}

		@Override
		public Luggage[] newArray(int size) {
			return new Luggage[size];
		}
	};

	@Override
	public void fromXml(Node node) {
		NamedNodeMap map = node.getAttributes();
		if (map.getNamedItem("name") != null) {
			setName(map.getNamedItem("name").getNodeValue());
		}
		this.setWeightInPounds(parse(map, "weightInPounds"));
		this.setWeightInOunces(parse(map, "weightInOunces"));
		this.setWeightInGrams(parse(map, "weightInGrams"));
	}

	/**
	 * Returns 0.0 when the attribute is absent or is not a number; parse errors are swallowed
	 * here.
	 */
	private double parse(NamedNodeMap map, String key) {
		double weight = 0.0;
		try {
			if (map.getNamedItem(key) != null) {
				weight = Double.parseDouble(map.getNamedItem(key).getNodeValue());
			}
		} catch (Exception ex) {
		}
		return weight;
	}

	@Override
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("\t\t<item");
		sb.append(" name='");
		sb.append(Utility.HtmlEncode(getName()));
		if (getWeightInPounds() > 0) {
			sb.append("' weightInPounds='");
			sb.append(Double.toString(getWeightInPounds()));
		}
		if (getWeightInOunces() > 0) {
			sb.append("' weightInOunces='");
			sb.append(Double.toString(getWeightInOunces()));
		}
		if (getWeightInGrams() > 0) {
			sb.append("' weightInGrams='");
			sb.append(Double.toString(getWeightInGrams()));
		}
		sb.append("'/>");
		sb.append("\n");
		return sb.toString();
	}
}
