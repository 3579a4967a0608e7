/*
 * Represents one packing checklist and moves it between three forms: an Android Parcel, an XML
 * packingList element, and a computed packed-weight string. writeToParcel and CREATOR must stay in
 * step, because Parcel fields are read back strictly by position. fromXml rebuilds the trip fields
 * and the whole category list from attributes and nested category elements. toXml writes the same
 * attribute names back and delegates each category to Category.toXml. The counts, size and
 * last-modified fields take part in neither the parcel nor the XML form.
 */
package com.solsazo.packinglist;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.DateTime;
import com.solsazo.common.Utility;
import com.solsazo.services.MessageXmlFormat;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Checklist extends com.solsazo.common.Item {
	/**
	 * Only set through its setter here; neither the parcel nor the XML carries it, so it is lost
	 * on either round trip.
	 */
	private DateTime lastModified;
	private int checkedCount;
	private int totalCount;
	private long size;
	private DateTime departureDate;
	private DateTime returnDate;
	private String destination;
	private String note;
	/**
	 * Replaced wholesale by fromXml and by unparcelling; may be null on a list built with either
	 * constructor, which toXml and getPackedWeight check for.
	 */
	private ArrayList<Category> categories;
	private String concurTripId;
	private String flightInfo;

	/**
	 * Rebuilds a Checklist from a Parcel by reading values in exactly the order writeToParcel
	 * writes them; adding or reordering a field on one side without the other shifts every later
	 * read.
	 */
	public static final Parcelable.Creator<Checklist> CREATOR = new Parcelable.Creator<Checklist>() {
		public Checklist createFromParcel(Parcel pc) {
			Checklist list = new Checklist();
			list.setId(pc.readString());
			list.setName(pc.readString());
			// The active flag travels as an int, and only 1 maps to true.
			list.setActive(pc.readInt() == 1);
			String dateString = pc.readString();
			// An empty string stands for a null date, matching the "" that writeToParcel writes
			// when the date is null; any other value is parsed as a LongDate.
			list.departureDate = dateString.equalsIgnoreCase("") ? null : DateTime.parse(DateTime.DateTimeFormatType.LongDate, dateString);
			dateString = pc.readString();
			list.returnDate = dateString.equalsIgnoreCase("") ? null : DateTime.parse(DateTime.DateTimeFormatType.LongDate, dateString);
			list.setDestination(pc.readString());
			list.setNote(pc.readString());
			list.setConcurTripId(pc.readString());
			list.setFlightInfo(pc.readString());	
			// The class loader is passed so the Category parcelables inside the bundle can be
			// unmarshalled.
			Bundle categoryBundle = pc.readBundle(Category.class.getClassLoader());
			list.categories = categoryBundle.getParcelableArrayList("categories");
			return list;
		}

		public Checklist[] newArray(int size) {
			return new Checklist[size];
		}
	};

	public Checklist() {
	}
	
	public Checklist(String name) {
		this.setName(name);
	}

	public DateTime getLastModified() {
		return lastModified;
	}

	public void setLastModified(DateTime lastModified) {
		this.lastModified = lastModified;
	}

	public int getCheckedCount() {
		return checkedCount;
	}

	public void setCheckedCount(int checkedCount) {
		this.checkedCount = checkedCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	// / <summary>
	// / The date when user is planning on travelling.
	// / </summary>
	public DateTime getDepartureDate() {
		return departureDate;
	}

	public void setDepartureDate(DateTime departureDate) {
		this.departureDate = departureDate;
	}

	public DateTime getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(DateTime returnDate) {
		this.returnDate = returnDate;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}

	public String getConcurTripId() {
		return concurTripId;
	}

	public void setConcurTripId(String concurTripId) {
		this.concurTripId = concurTripId;
	}

	public String getFlightInfo() {
		return flightInfo;
	}

	public void setFlightInfo(String flightInfo) {
		this.flightInfo = flightInfo;
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * After the superclass fields, writes the two dates as LongDate strings ("" for null), then
	 * four strings, then the categories wrapped in a Bundle under the key "categories", which
	 * createFromParcel reads back.
	 */
	public void writeToParcel(Parcel out, int arg1) {
		super.writeToParcel(out, arg1);
		out.writeString(this.departureDate != null ? DateTime.format(DateTime.DateTimeFormatType.LongDate, this.departureDate) : "");
		out.writeString(this.returnDate != null ? DateTime.format(DateTime.DateTimeFormatType.LongDate, this.returnDate) : "");
		out.writeString(this.destination);
		out.writeString(this.note);
		out.writeString(this.concurTripId);
		out.writeString(this.flightInfo);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("categories", this.categories);
		out.writeBundle(bundle);
	}

	/**
	 * Expects node to be an element, since it is cast to Element for the category lookup. Optional
	 * text attributes are HTML-decoded and overwrite the current value only when present, so a
	 * missing attribute leaves the earlier value in place. The id is the one exception and is
	 * always reset.
	 */
	public void fromXml(Node node) {
		NamedNodeMap attributes = node.getAttributes();
		// A missing id attribute, or one holding the literal text "null" in any letter case,
		// clears the id rather than storing that text.
		if (attributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute) != null
				&& !attributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute).getNodeValue().equalsIgnoreCase("null")) {
			this.setId(attributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute).getNodeValue());
		} else {
			this.setId(null);
		}
		if (attributes.getNamedItem("note") != null) {
			this.setNote(Utility.HtmlDecode(attributes.getNamedItem("note").getNodeValue()));
		}
		if (attributes.getNamedItem("solsazoConcurId") != null) {
			this.setConcurTripId(Utility.HtmlDecode(attributes.getNamedItem("solsazoConcurId").getNodeValue()));
		}
		if (attributes.getNamedItem("destination") != null) {
			this.setDestination(Utility.HtmlDecode(attributes.getNamedItem("destination").getNodeValue()));
		}
		if (attributes.getNamedItem("flightInfo") != null) {
			this.setFlightInfo(Utility.HtmlDecode(attributes.getNamedItem("flightInfo").getNodeValue()));
		}
		if (attributes.getNamedItem("departureDate") != null) {
			// Chooses the format by what the value looks like: a plain long date is parsed as
			// LongDate, anything else as LongDateTime, always with US locale rules.
			this.setDepartureDate(DateTime.parse(DateTime.isLongDate(attributes.getNamedItem("departureDate").getNodeValue()) ? DateTime.DateTimeFormatType.LongDate : DateTime.DateTimeFormatType.LongDateTime, attributes
					.getNamedItem("departureDate").getNodeValue(), Locale.US));
		}
		if (attributes.getNamedItem("returnDate") != null) {
			this.setReturnDate(DateTime.parse(DateTime.isLongDate(attributes.getNamedItem("returnDate").getNodeValue()) ? DateTime.DateTimeFormatType.LongDate : DateTime.DateTimeFormatType.LongDateTime, attributes
					.getNamedItem("returnDate").getNodeValue(), Locale.US));
		}
		// Categories
		NodeList subNodes = ((Element) node).getElementsByTagName("category");
		// The list is replaced, not appended to, so calling fromXml twice does not duplicate
		// categories.
		this.setCategories(new ArrayList<Category>());
		for (int i = 0; i < subNodes.getLength(); i++) {
			Node subNode = subNodes.item(i);
			if (subNode.getNodeType() == Node.ELEMENT_NODE) {
				Category category = new Category();
				category.fromXml(subNode);
				this.getCategories().add(category);
			}
		}
	}

	/**
	 * Builds the packingList element by hand with single-quoted attributes. Null or empty strings
	 * are omitted, so an empty note comes back through fromXml as "unchanged" rather than as
	 * empty.
	 */
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("\t<packingList ");
		// The id is appended without HtmlEncode, unlike the other text attributes.
		if (this.getId() != null) {
			builder.append(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute + "='");
			builder.append(this.getId());
			builder.append('\'');
		}
		if (this.getNote() != null && !this.getNote().equalsIgnoreCase("")) {
			builder.append(" note=");
			builder.append('\'');
			builder.append(Utility.HtmlEncode(this.getNote()));
			builder.append('\'');
		}
		if (this.getConcurTripId() != null && !this.getConcurTripId().equalsIgnoreCase("")) {
			builder.append(" solsazoConcurId=");
			builder.append('\'');
			builder.append(Utility.HtmlEncode(this.getConcurTripId()));
			builder.append('\'');
		}
		if (this.getDestination() != null && !this.getDestination().equalsIgnoreCase("")) {
			builder.append(" destination=");
			builder.append('\'');
			builder.append(Utility.HtmlEncode(this.getDestination()));
			builder.append('\'');
		}
		if (this.getFlightInfo() != null && !this.getFlightInfo().equalsIgnoreCase("")) {
			builder.append(" flightInfo=");
			builder.append('\'');
			builder.append(Utility.HtmlEncode(this.getFlightInfo()));
			builder.append('\'');
		}
		if (this.getDepartureDate() != null) {
			builder.append(" departureDate=");
			builder.append('\'');
			// Dates are always written as LongDate in US format, so any time part of the value is
			// dropped; fromXml accepts both LongDate and LongDateTime when reading them back.
			builder.append(DateTime.format(DateTime.DateTimeFormatType.LongDate, this.getDepartureDate(), Locale.US));
			builder.append('\'');
		}
		if (this.getReturnDate() != null) {
			builder.append(" returnDate=");
			builder.append('\'');
			builder.append(DateTime.format(DateTime.DateTimeFormatType.LongDate, this.getReturnDate(), Locale.US));
			builder.append('\'');
		}
		builder.append(">\n");
		// Each category writes its own markup between the opening and closing tags; with no
		// categories the element is written empty.
		if (this.getCategories() != null && this.getCategories().size() > 0) {
			for (Category category : this.getCategories()) {
				builder.append(category.toXml());
			}
		}
		builder.append("</packingList>\n");
		return builder.toString();
	}

	/**
	 * Sums checked items. With activeOnly, an item must also be active. Each unit is totalled
	 * separately and only positive values count: a 500 g item and a 2 lb item give grams=500,
	 * lbs=2, ounces=0, which getWeightText then combines.
	 */
	public String getPackedWeight(boolean isImperial, boolean activeOnly) {
		double grams = 0;
		double ounces = 0;
		double lbs = 0;
		if (this.getCategories() != null && this.getCategories().size() > 0) {
			for (Category category : this.getCategories()) {
				// Categories whose item list is null are skipped rather than failing.
				if (category.getItems() != null) {
					for (Item item : category.getItems()) {
						if ((!activeOnly || item.isActive()) && item.isChecked()) {
							if (item.getWeightInGrams() > 0) {
								grams += item.getWeightInGrams();
							}
							if (item.getWeightInOunces() > 0) {
								ounces += item.getWeightInOunces();
							}
							if (item.getWeightInPounds() > 0) {
								lbs += item.getWeightInPounds();
							}
						}
					}
				}
			}
		}
		// Passes the three separate unit totals to the application-level formatter, which produces
		// the final text.
		return PackingListApplication.getWeightText(isImperial, lbs, ounces, grams);
	}
}
