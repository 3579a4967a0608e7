/*
 * Represents a packing-list category as an Item subclass holding a note and a list of Item
 * objects. Its checked, selected, count and packed-weight answers are all worked out from those
 * items. Category objects move between screens through Parcel and are stored as XML through
 * fromXml and toXml; in both forms the category's own fields come before its items.
 */
package com.solsazo.packinglist;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.Utility;
import com.solsazo.services.CommonXmlFormatConstants;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Category extends com.solsazo.common.Item
{
	private String note;

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	private ArrayList<Item> items;

	public ArrayList<Item> getItems()
	{
		return items;
	}

	public void setItems(ArrayList<Item> items)
	{
		this.items = items;
	}

	/**
	 * Set by setChecked but overwritten on every isChecked call, which recomputes it from the
	 * items.
	 */
	private boolean checked;

	/**
	 * Example: item A is active and checked, item B is inactive and unchecked. With
	 * ignoreNonCheckable true the result is true, because B is skipped; with false it is false. A
	 * null or empty list gives false.
	 */
	public boolean isChecked(boolean ignoreNonCheckable)
	{
        checked = true;

        if (getItems() == null || getItems().size() <= 0) {
            checked = false;
        } else {
            for (Item i : getItems())
            {
                if (!(ignoreNonCheckable && !i.isActive()) && !i.isChecked()) {
                    checked = false;
                    break;
                }
            }
        }

		return checked;
	}

	public void setChecked(boolean checked)
	{
		setChecked(checked, true);
	}

	/**
	 * With propagate false only the field changes, and the next isChecked call replaces it.
	 */
	public void setChecked(boolean checked, boolean propagate)
	{
		this.checked = checked;
		if (getItems() != null)
		{
			if (propagate)
			{
				for (Item i : getItems())
				{
					i.setChecked(checked);
				}
			}
		}
	}

	/**
	 * Example: three items, one inactive, two checked, one of them the inactive one.
	 * getItemCount(true, true) returns 1, and getItemCount(false, true) returns 2.
	 */
	public int getItemCount(boolean onlyCountChecked, boolean ignoreNonCheckable)
	{
		int count = 0;

		if (getItems() != null)
		{
			for (Item i : getItems())
			{
				if (ignoreNonCheckable && !i.isActive())
				{
					continue;
				}

				if (onlyCountChecked && !i.isChecked())
				{
					continue;
				}

				count++;
			}
		}

		return count;
	}

	/**
	 * Unlike isChecked, this ignores the active flag and needs only one checked item.
	 */
	public boolean hasItemsChecked()
	{
		if (getItems() != null && getItems().size() > 0)
		{
			for (Item i : getItems())
			{
				if (i.isChecked())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True only for a non-empty list in which every item is selected.
	 */
	public boolean isSelected()
	{
		if (getItems() != null && getItems().size() > 0)
		{
			for (Item i : getItems())
			{
				if (!i.isSelected())
					return false;
			}
			return true;
		}

		return false;
	}

	public void setSelected(boolean selected)
	{
		if (getItems() != null)
		{
			for (Item i : getItems())
			{
				i.setSelected(selected);
			}
		}
	}

	private boolean addItemAllowed;

	public boolean isAddItemAllowed()
	{
		return addItemAllowed;
	}

	public void setAddItemAllowed(boolean addItemAllowed)
	{
		this.addItemAllowed = addItemAllowed;
	}

	public Category()
	{
	}

	public Category(String name)
	{
		setName(name);
	}

	/**
	 * createFromParcel reads the superclass part as id, name and then active as an int equal to 1,
	 * so any change to the superclass write order breaks that reader.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);

		out.writeString(note);

		// Items travel inside a Bundle, and the reader passes Item's class loader so they can be
		// rebuilt.
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("items", items);
		out.writeBundle(bundle);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>()
	{
		public Category createFromParcel(Parcel in)
		{
			Category item = new Category();

			item.setId(in.readString());
			item.setName(in.readString());
			item.setActive(in.readInt() == 1);
			item.setNote(in.readString());

			final ClassLoader loader = Item.class.getClassLoader();
			Bundle bundle = in.readBundle(loader);

			item.items = bundle.getParcelableArrayList("items");

			return item;
		}

		public Category[] newArray(int size)
		{
			return new Category[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Matches by name ignoring case and returns the first match; null when there are no items or
	 * no match.
	 */
	public Item findItem(Item item)
	{
		if (getItems() != null)
		{
			for (Item i : getItems())
			{
				if (i.getName().equalsIgnoreCase(item.getName()))
				{
					return i;
				}
			}
		}

		return null;
	}

	@Override
	public void fromXml(Node child)
	{
		NamedNodeMap attributes = child.getAttributes();

		// A missing ServerID attribute or the literal text "null" leaves the id unset; toXml
		// writes the attribute only when the id is not null.
		if (attributes.getNamedItem(CommonXmlFormatConstants.ServerID) != null && !attributes.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue().equalsIgnoreCase("null"))
		{
			setId(attributes.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue());
		}

		setName(attributes.getNamedItem("name").getNodeValue());

		if (attributes.getNamedItem("note") != null)
		{
			setNote(Utility.HtmlDecode(attributes.getNamedItem("note").getNodeValue()));
		}

		Element orderElement = ((Element) child);
		// getElementsByTagName finds item elements at any depth under this node, not only direct
		// children.
		NodeList items = orderElement.getElementsByTagName("item");

		this.setItems(new ArrayList<Item>());
		for (int count = 0; count < items.getLength(); count++)
		{
			Node orderItem = items.item(count);
			if (orderItem.getNodeType() == Node.ELEMENT_NODE)
			{
				Item item = new Item();
				// The category name is set on each item before it parses its own element.
				item.setCategory(this.getName());
				item.fromXml(orderItem);

				this.getItems().add(item);
			}
		}
	}

	@Override
	public String toXml()
	{
		StringBuilder sb = new StringBuilder();

		// Example: with no id and no note the output is a tab, then "<category name='" plus the
		// encoded name, then "'>" and a newline, then each item's XML, then "</category>" and a
		// newline.
		sb.append("\t<category ");
		if (getId() != null)
		{
			sb.append(CommonXmlFormatConstants.ServerID + "='");
			sb.append(getId());
			sb.append("' ");
		}
		sb.append("name='");
		sb.append(Utility.HtmlEncode(getName()));

		if (this.getNote() != null && !this.getNote().equalsIgnoreCase(""))
		{
			sb.append("' note='");
			sb.append(Utility.HtmlEncode(this.getNote()));
		}

		sb.append("'>\n");

		if (this.getItems() != null && this.getItems().size() > 0)
		{
			for (Item item : this.getItems())
			{
				sb.append(item.toXml());
			}
		}

		sb.append("</category>\n");

		return sb.toString();
	}

	/**
	 * Adds up only checked items, skipping inactive ones when ignoreNonCheckable is set, and
	 * ignores weights of zero or below. Two checked items of 1.5 lb and 0 lb give 1.5 lb. A
	 * category with items always returns formatted text, even for zero; one with no items returns
	 * "".
	 */
	public String getPackedWeight(boolean shortWeight, boolean ignoreNonCheckable)
	{
		double weightInOunces = 0, weightInGrams = 0, weightInPounds = 0;
		if (getItems() != null && getItems().size() > 0)
		{
			for (Item item : getItems())
			{
				if (ignoreNonCheckable && !item.isActive())
				{
					continue;
				}

				if (item.isChecked())
				{
					if (item.getWeightInGrams() > 0)
					{
						weightInGrams += item.getWeightInGrams();
					}

					if (item.getWeightInOunces() > 0)
					{
						weightInOunces += item.getWeightInOunces();
					}

					if (item.getWeightInPounds() > 0)
					{
						weightInPounds += item.getWeightInPounds();
					}
				}
			}

			return PackingListApplication.getWeightText(shortWeight, weightInPounds, weightInOunces, weightInGrams);
		}

		return "";
	}

	@Override
	public String toString()
	{
		return this.getName();
	}
}
