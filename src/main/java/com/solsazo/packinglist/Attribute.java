/*
 * Models a named group of packing-list items that can be checked as a whole, sorted
 * case-insensitively by name, read from and written to XML, and passed between Android components
 * through a Parcel. Checking an attribute by default cascades the same state to each of its items.
 * Two static helpers turn the numeric attribute type into a label, one localized through
 * ApplicationUtility and one a fixed lowercase word.
 */
package com.solsazo.packinglist;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.Utility;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Attribute implements Parcelable, Comparable<Attribute>
{    
    public static final int ATTRIBUTE_LOCATION = 1;
    public static final int ATTRIBUTE_LUGGAGE = 2;
    
    protected String name;
    protected ArrayList<Item> items;
    protected boolean checked;
    
    public String getName() 
    {
        return name;
    }
    
    public void setName(String name) 
    {
        this.name = name;
    }

    public ArrayList<Item> getItems()
    {
        return items;
    }
    
    public void setItems(ArrayList<Item> items)
    {
        this.items = items;
    }
    
    public boolean isChecked()
    {
        return checked;
    }
    
    public void setChecked(boolean checked)
    {
        setChecked(checked, true);
    }
    
    /**
     * With cascade false only this flag changes, which lets a caller mirror its items' state
     * without overwriting them; a null item list also skips the cascade.
     */
    public void setChecked(boolean checked, boolean cascade)
    {
        this.checked = checked;
        
        if (getItems() != null && cascade)
        {
            for (Item i : getItems())
            {
                i.setChecked(checked);
            }
        }
    }
    
    public Attribute()
    {
        
    }
    
    public Attribute(String name)
    {
        this.name = name;
    }
    
    @Override
    public int describeContents() 
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) 
    {
        // Only the name is written, and createFromParcel reads back that single string into a new
        // Attribute, so items and the checked flag start unset after the round trip.
        dest.writeString(name);        
    }

    public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>() {
        public Attribute createFromParcel(Parcel in) 
        {
            Attribute a = new Attribute();
            a.name = in.readString();
            return a;
        }

        public Attribute[] newArray(int size) 
        {
            return new Attribute[size];
        }
    };

    @Override
    public int compareTo(Attribute another) 
    {
        // Null names sort first: a null-named attribute comes before any named one and equals
        // another null-named one, while a named one comes after a null or null-named argument.
        // Named ones compare ignoring case, so "tent" and "Tent" are equal.
        if (this.getName() == null)
        {
            if (another != null && another.getName() != null)
            {
                return -1;
            }
            
            return 0;
        }
        
        if (another == null || another.getName() == null)
        {
            return 1;
        }
        
        return this.getName().compareToIgnoreCase(another.getName());
    }
    
    @Override
    public String toString()
    {
        return getName();
    }
    
    public void fromXml(Node attributeNode)
    {
        NamedNodeMap attributes = attributeNode.getAttributes();
        
        // Leaves the current name unchanged when the node has no name attribute.
        if (attributes.getNamedItem("name") != null)
        {
            this.setName(attributes.getNamedItem("name").getNodeValue());
        }
    }
    
    public String toXml()
    {
        return "\t\t<item name='" + Utility.HtmlEncode(getName()) + "'/>\n";
    }
    
    public static String getAttributeTypeString(int attributeType, ApplicationUtility utility)
    {
        switch(attributeType)
        {
            case ATTRIBUTE_LOCATION:
                return utility.getText(R.string.labelLocation);
            case ATTRIBUTE_LUGGAGE:
                return utility.getText(R.string.labelLuggage);
        }
        
        // Any type other than the two constants gives an empty string.
        return "";
    }
    
    public static String getAttributeTypeString(int attributeType)
    {
        switch(attributeType)
        {
            case ATTRIBUTE_LOCATION:
                return "location";
            case ATTRIBUTE_LUGGAGE:
                return "luggage";
        }
        
        return "";
    }
}
