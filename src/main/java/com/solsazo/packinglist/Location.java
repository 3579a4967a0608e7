package com.solsazo.packinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.Utility;

import org.w3c.dom.Node;

/**
 * A location with an optional icon: the name of one of the drawables IconArrayAdapter offers, or
 * null to show the name as text.
 */
public class Location extends Attribute {

	private String icon;

	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Location() {
	}

	public Location(String name) {
		this.name = name;
	}

	/**
	 * Only the name and icon are written; items are not parcelled. The field order must match
	 * createFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Name first, then icon: createFromParcel reads them back in this order.
		out.writeString(name);
		out.writeString(icon);
	}

	public static final Parcelable.Creator<Location> CREATOR
	= new Parcelable.Creator<Location>() {
		@Override
		public Location createFromParcel(Parcel in) {
			Location location = new Location();
			location.name = in.readString();
			location.icon = in.readString();
			return location;
		}

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};

	@Override
	public void fromXml(Node node) {
		super.fromXml(node);
		// A missing icon attribute leaves the icon as it was, which is null on a new Location.
		Node iconNode = node.getAttributes().getNamedItem("icon");
		if (iconNode != null) {
			setIcon(iconNode.getNodeValue());
		}
	}

	/**
	 * The icon attribute is written only when an icon is set.
	 */
	@Override
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("\t\t<item");
		sb.append(" name='");
		// Values are encoded because they sit inside single-quoted attributes.
		sb.append(Utility.HtmlEncode(getName()));
		if (getIcon() != null) {
			// This quote closes the name attribute; the final quote below closes whichever
			// attribute came last.
			sb.append("' icon='");
			sb.append(Utility.HtmlEncode(getIcon()));
		}
		sb.append("'/>");
		sb.append("\n");
		return sb.toString();
	}
}
