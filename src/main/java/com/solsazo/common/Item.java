package com.solsazo.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;

/**
 * Base of the named entries of a list file: an id given by the server (null until synced), a
 * name and an active flag.
 */
public abstract class Item implements Parcelable, Comparable<Item> {
	private String id;
	private String name;
	/**
	 * New items start active.
	 */
	private boolean active = true;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes id, name and active in this order; the subclasses' CREATORs read them back first.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		// Written as 1 or 0. A CREATOR reads it back as readInt() != 0.
		out.writeInt(active ? 1 : 0);
	}

	/**
	 * Orders by name, ignoring the case.
	 */
	@Override
	public int compareTo(Item another) {
		// "apple" sorts before "Banana". A null name on either side throws NullPointerException.
		return getName().compareToIgnoreCase(another.getName());
	}

	public abstract void fromXml(Node node);

	public abstract String toXml();
}
