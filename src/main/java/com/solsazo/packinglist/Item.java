/*
 * Models one packing-list entry on top of the common item, adding a note, quantity, packed flag,
 * location, luggage, category, selection flag and two weight forms (grams, or pounds plus ounces).
 * Static helpers turn pounds and ounces into per-unit or total weights with ounces kept below 16.
 * Fields travel through an Android Parcel, where the order written must match the order CREATOR
 * reads, and through XML attributes, where location and luggage are stored by name and looked up
 * again in the application's lists on load.
 */
package com.solsazo.packinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.Utility;
import com.solsazo.services.CommonXmlFormatConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Item extends com.solsazo.common.Item {
	private String 	note = null;
	/**
	 * Defaults to 1; fromXml also falls back to 1 when the attribute is missing or not an integer.
	 */
	private int     quantity = 1;
	private boolean checked;
	private Location location;
	private String category;
	private Luggage luggage;
	/**
	 * Grams are kept apart from pounds and ounces and nothing here converts between them;
	 * getWeightText shows one form or the other.
	 */
	private double  weightInGrams;
	private double  weightInOunces;
	private double  weightInPounds;
	private boolean selected;
	
	public Item() {
	}
	
	public Item(String itemName) {
		setName(itemName);
	}
	
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public Luggage getLuggage() {
		return luggage;
	}
	public void setLuggage(Luggage luggage) {
		this.luggage = luggage;
	}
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
	
	// Weight of a single unit: the stored weight divided by the quantity
	public Weight getUnitWeightInPounds() {
		return getUnitWeightInPounds(weightInPounds, weightInOunces, quantity);
	}

	/**
	 * Works in total ounces, then splits into whole pounds and leftover ounces; e.g. 3 lb 0 oz
	 * over quantity 2 gives 48 oz, 24 oz each, so pounds (24-8)/16 = 1 and ounces 8. A quantity of
	 * zero or less returns a fresh Weight untouched.
	 */
	public static Weight getUnitWeightInPounds(double weightInPounds, double weightInOunces, int quantity) {
		Weight weight = new Weight();
		if ( quantity > 0 ) {
			double weightOunces = weightInPounds*16 + weightInOunces;
			double ounces = weightOunces/quantity;
			if ( weightOunces >= 16) {
				weight.setWeightInPounds(weight.getWeightInPounds() + (ounces-(ounces%16))/16);
				weight.setWeightInOunces(ounces%16);
			} else {
				weight.setWeightInOunces(ounces);
			}
		}
		return weight;
	}
	
	/**
	 * Multiplies both parts by quantity and carries whole pounds out of the ounces; e.g. 1 lb 10
	 * oz times 3 gives 48+30 = 78 oz, 78%16 = 14, so 4 lb 14 oz.
	 */
	public static Weight getTotalWeight(double weightInPounds, double weightInOunces, int quantity) {
		Weight weight = new Weight();
		weightInPounds = weightInPounds*quantity;
		weightInOunces = weightInPounds*16 + weightInOunces*quantity;
		if ( weightInOunces >= 16) {
			double ounces = weightInOunces%16;
			weightInPounds = (weightInOunces-ounces)/16;
			weightInOunces = ounces;
		}
		weight.setWeightInPounds(weightInPounds);
		weight.setWeightInOunces(weightInOunces);
		return weight;
	}
	
	public void setWeightInPounds(double weightInPounds) {
		this.weightInPounds = weightInPounds;
	}
	
	/**
	 * The flag selects the pounds/ounces fields, otherwise grams; parts that are zero or negative
	 * are left out, so an unweighed item gives an empty string.
	 */
	public String getWeightText(boolean convertFromMetric) {
		String weightText = "";
		if ( convertFromMetric ) {
			if ( weightInPounds > 0 ) {
				weightText = ApplicationUtility.DECIMAL_FORMAT.format(weightInPounds) + " lb ";
			}
			if ( weightInOunces > 0 ) {
				weightText = weightText + ApplicationUtility.DECIMAL_FORMAT.format(weightInOunces) + " oz";
			}
		} else {
			if ( weightInGrams > 0 ) {
				// Only above 1000 g is a kilogram part shown: 2500 g gives "2 kg 500 g", 3000 g
				// gives "3 kg " with no gram part, and exactly 1000 g stays "1000 g".
				if ( weightInGrams > 1000 ) {
					double kilograms = Math.floor(weightInGrams/1000);
					weightText =  ApplicationUtility.DECIMAL_FORMAT.format(kilograms) + " kg ";
					if ( weightInGrams != 1000*kilograms ) {
						weightText = weightText + ApplicationUtility.DECIMAL_FORMAT.format(weightInGrams - 1000*kilograms)  + " g";
					}
				} else {
					weightText =  ApplicationUtility.DECIMAL_FORMAT.format(weightInGrams) + " g";
				}
			}
		}
		return weightText;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/* BEGIN parcelable */
	@Override
	public int describeContents() {
		 return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// A null note is written as an empty string, so an unparcelled item holds "" rather than
		// null; toXml skips both alike.
		out.writeString(note == null ? "" : note);
		out.writeInt(quantity);
		// Booleans go out as 1 or 0 and are read back by comparing with 1.
		out.writeInt(checked ? 1 : 0);
		out.writeParcelable(location, flags);
		out.writeParcelable(luggage, flags);
		out.writeString(category);
		out.writeDouble(weightInGrams);
		out.writeDouble(weightInOunces);
		out.writeDouble(weightInPounds);
	}
	
	public static final Parcelable.Creator<Item> CREATOR
    		= new Parcelable.Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel in)
		{
	    		// Reads id, name and active first, then this class's fields, in exactly the order
	    		// writeToParcel writes them; any reordering on one side shifts every later value.
	    		Item item = new Item();
	    		item.setId(in.readString());
	    		item.setName(in.readString());
	    		item.setActive(in.readInt() == 1);
	    		item.setNote(in.readString());
	    		item.setQuantity(in.readInt());
	    		item.setChecked(in.readInt() == 1);
	    		// Nested parcelables need their own class loaders to be rebuilt as the right
	    		// types.
	    		item.setLocation((Location)in.readParcelable(Location.class.getClassLoader()));
	    		item.setLuggage((Luggage)in.readParcelable(Luggage.class.getClassLoader()));
	    		item.setCategory(in.readString());
	    		item.setWeightInGrams(in.readDouble());
	    		item.setWeightInOunces(in.readDouble());
	    		item.setWeightInPounds(in.readDouble());
	    		return item;
		}
	    
		@Override
		public Item[] newArray(int size)
		{
	    		return new Item[size];
		}
	};
	/* END parcelable */
	
	/* BEGIN XmlSerializer */
	@Override
	public void fromXml(Node n) {
		NamedNodeMap attributes = n.getAttributes();

		// A missing id or the literal text "null" in any case leaves the id unset.
		if ( attributes.getNamedItem(CommonXmlFormatConstants.ServerID) != null 
				&& !attributes.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue().equalsIgnoreCase("null")) {
			setId(attributes.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue());
		}

		if (attributes.getNamedItem("name") != null ) { setName(attributes.getNamedItem("name").getNodeValue()); }
		if (attributes.getNamedItem("note") != null ) { setNote(Utility.HtmlDecode(attributes.getNamedItem("note").getNodeValue())); }
		
		int quantity = 1;
		try { if (attributes.getNamedItem("quantity") != null ) { quantity = Integer.parseInt(attributes.getNamedItem("quantity").getNodeValue());} } catch(Exception ex) {quantity = 1;}
		setQuantity(quantity);
		
		if (attributes.getNamedItem("checked") != null ) { setChecked(Boolean.parseBoolean(attributes.getNamedItem("checked").getNodeValue())); }
		
		// A missing attribute leaves the location unchanged; a name not found in the application's
		// list gets a new Location named "other".
		if ( attributes.getNamedItem("location") != null) {
			String locationName = attributes.getNamedItem("location").getNodeValue();
			Attribute eachLocation = PackingListApplication.findAttribute(PackingListApplication.getLocations(false), locationName);
    		setLocation( eachLocation != null? (Location) eachLocation : new Location("other"));
		}
		
		if ( attributes.getNamedItem("luggage") != null) {
			String luggageName = attributes.getNamedItem("luggage").getNodeValue();
			Attribute eachLuggage = PackingListApplication.findAttribute(PackingListApplication.getLuggages(false), luggageName);
			// An unknown luggage name gets a new Luggage with an empty name.
			setLuggage( eachLuggage != null ? (Luggage)eachLuggage : new Luggage(""));
		}
		
		// Items without an isActive attribute load as active.
		if (attributes.getNamedItem("isActive") != null ) { setActive(Boolean.parseBoolean(attributes.getNamedItem("isActive").getNodeValue())); }
		else {setActive(true);}
		
		// Missing or unparsable weights become 0, overwriting earlier values.
		setWeightInPounds(parseDouble(attributes, "weightInPounds"));
		setWeightInOunces(parseDouble(attributes, "weightInOunces"));
		setWeightInGrams(parseDouble(attributes, "weightInGrams"));
	}
	
	/**
	 * Any parse failure is swallowed and yields 0, the same as an absent attribute.
	 */
	private double parseDouble(NamedNodeMap attributes, String key) {
		double doubleValue=0;
		try { if (attributes.getNamedItem(key) != null ) { doubleValue = Double.parseDouble(attributes.getNamedItem(key).getNodeValue());}} catch(Exception ex) { }
		return doubleValue;
	}
	
	@Override
	public String toXml() {
		StringBuilder      str = new StringBuilder();
		str.append("\t\t<item ");
		if ( getId() != null ) {
			str.append(CommonXmlFormatConstants.ServerID + "='");
			str.append(getId());
			str.append("' ");
		}
		str.append("name='");
		str.append(Utility.HtmlEncode(getName()));
		if ( getNote() != null && !getNote().equalsIgnoreCase("")) {
			str.append("' note='");
    		str.append(Utility.HtmlEncode(getNote()));
		}
		str.append("' quantity='");
		str.append(Integer.toString(getQuantity()));
		str.append("' checked='");
		str.append(isChecked());
		str.append("' isActive='");
		str.append(Boolean.toString(isActive()));
		str.append("' location='");
		// A null location or luggage is written as OTHER so fromXml always sees a name to look up.
		if ( getLocation() == null ) {
			str.append("OTHER");
		} else {
			str.append(Utility.HtmlEncode(getLocation().getName()));
		}
		str.append("' luggage='");
		if ( getLuggage() == null ) {
			str.append("OTHER");
		} else {
			str.append(Utility.HtmlEncode(getLuggage().getName()));
		}
		// Weights are written only when positive; fromXml reads the missing ones back as 0.
		if ( getWeightInPounds() > 0) {
			str.append("' weightInPounds='");
			str.append(Double.toString(getWeightInPounds()));
		}
		if ( getWeightInOunces() > 0) {
			str.append("' weightInOunces='");
			str.append(Double.toString(getWeightInOunces()));
		}
		if ( getWeightInGrams() > 0) {
			str.append("' weightInGrams='");
			str.append(Double.toString(getWeightInGrams()));
		}
		str.append("'/>\n");
		return str.toString();
	}
	/* END XmlSerializer */

	public void copy(Item from) {
		setId(from.getId());
		setName(from.getName());
		setCategory(from.getCategory());
		setChecked(from.isChecked());
		setSelected(from.isSelected());
		setActive(from.isActive());
		setLocation(from.getLocation());
		setLuggage(from.getLuggage());
		setNote(from.getNote());
		setQuantity(from.getQuantity());
		setWeightInGrams(from.getWeightInGrams());
		setWeightInOunces(from.getWeightInOunces());
		setWeightInPounds(from.getWeightInPounds());
	}
	
	@Override
	public Item clone() {
		Item item = new Item();
		item.setName(getName());
		item.setCategory(getCategory());
		item.setNote(getNote());
		item.setQuantity(getQuantity());
		item.setLocation(getLocation());
		item.setLuggage(getLuggage());
		item.setChecked(isChecked());
		item.setSelected(isSelected());
		item.setActive(isActive());
		item.setWeightInGrams(getWeightInGrams());
		item.setWeightInOunces(getWeightInOunces());
		item.setWeightInPounds(getWeightInPounds());
		return item;
	}
}
