/*
 * Drives an expandable list in which each group is a location or luggage attribute and each child
 * is one of its items, reusing the child rows built by CategoryItemAdapter and reshaping them for
 * this view. Child rows gain a checkbox in place of the drag handle and show the category plus,
 * for luggage, where the item is kept. Group rows show a checked/total count, optional weight
 * totals and an icon, with colors reflecting whether all, some or none of the counted items are
 * checked, and they write the all-checked state back onto the attribute without cascading. Tapping
 * a child's quantity icon hands the selection to the hosting AttributeItemList, which opens the
 * quantity dialog.
 */
package com.solsazo.packinglist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AttributeItemAdapter extends CategoryItemAdapter
{    
    /**
     * Groups in display order; a group position indexes straight into this list.
     */
    private ArrayList<Attribute> attributes;
    /**
     * Compared against Attribute.ATTRIBUTE_LOCATION; child rows treat any other value as luggage,
     * and it decides which text view carries the category and whether groups are cast to Location
     * or Luggage.
     */
    private int attributeType;

    public AttributeItemAdapter(Context context, ArrayList<Attribute> attributes, Checklist checklist, int attributeType, DataHelper dataHelper) 
    {
        super(context, checklist, dataHelper);
        this.attributes = attributes;
        this.attributeType = attributeType;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) 
    {
        // Expects the group to have a non-null item list; getChildrenCount reports zero children
        // for a null list, so no child position is requested for such a group.
        return ((Attribute)this.getGroup(groupPosition)).getItems().get(childPosition);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) 
    {   
        LinearLayout row;
        // The parent builds and fills the shared item row first; the code below only changes which
        // parts are visible and what the side text shows.
        row = (LinearLayout)super.getChildView(groupPosition, childPosition, isLastChild, view, parent);
        final Item item = (Item)getChild(groupPosition, childPosition);
         
        ImageView locationImageView = (ImageView)row.findViewById(R.id.locationImageView);
        ImageView quantityEditImageView = (ImageView)row.findViewById(R.id.quantityEditImageView);
        ImageView dragImageView = (ImageView)row.findViewById(R.id.draggerImageView);
        CheckedTextView itemCheckedTextView = (CheckedTextView)row.findViewById(R.id.itemCheckedTextView);
       
        // remove drag and drop, and show checkbox
        dragImageView.setVisibility(View.GONE);
        itemCheckedTextView.setVisibility(View.VISIBLE);
        
        TextView displayTextView;
        
        if (attributeType == Attribute.ATTRIBUTE_LOCATION)
        {
            locationImageView.setVisibility(View.GONE);
            // In the location view the group already names the location, so the item's location
            // icon is hidden and its text view is reused to show the category.
            displayTextView = (TextView)row.findViewById(R.id.locationTextView);       
        }
        else
        {
            displayTextView = (TextView)row.findViewById(R.id.luggageTextView);
            TextView locationTextView = (TextView)row.findViewById(R.id.locationTextView);
            // Each item here needs a location; its name is set even when the preference shows the
            // icon instead of the text.
            locationTextView.setText(item.getLocation().getName());
            
            if (applicationUtility.getPreferences().getBoolean(Preferences.SHOW_LOCATION_ICON, true))
            {
                locationImageView.setVisibility(View.VISIBLE);
                locationTextView.setVisibility(View.GONE);
            }
            else
            {
                locationImageView.setVisibility(View.GONE);
                locationTextView.setVisibility(View.VISIBLE);
            }
            
        }
                
        displayTextView.setText(item.getCategory());
        // Clears any click listener left on this view, so tapping the category does nothing in
        // this list.
        displayTextView.setOnClickListener(null);
                
        if (this.applicationUtility.getPreferences().getBoolean(Preferences.HIDE_CATEGORY, false))
        {
            displayTextView.setVisibility(View.GONE);
        }
        else
        {
            displayTextView.setVisibility(View.VISIBLE);
        }
        
        quantityEditImageView.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View view) 
            {
                // The adapter's context must be an AttributeItemList; the item and its group and
                // child positions are stored there before the dialog opens so the dialog knows
                // what to edit.
                AttributeItemList attributeItemList = (AttributeItemList)context;
                ItemDetailHelper.selectedItem = item;
                attributeItemList.selectedAttributePosition = groupPosition;
                attributeItemList.selectedItemPosition = childPosition;
                attributeItemList.showDialog(AttributeItemList.EDIT_QUANTITY);
            }
        });
        
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) 
    {
        // A group with a null item list counts as having no children instead of failing.
        if (((Attribute)this.getGroup(groupPosition)).getItems() != null)
        {
            return ((Attribute)this.getGroup(groupPosition)).getItems().size();
        }
        
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) 
    {
        return this.attributes.get(groupPosition);
    }

    @Override
    public int getGroupCount() 
    {
        return this.attributes.size();
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) 
    {
        LinearLayout row;
        
        if (view == null)
        {              
            row = new LinearLayout(this.context);
            
            // inflate the layout
            LayoutInflater inflater = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Group rows always use the attribute layout, inflated into a new LinearLayout only
            // when no recycled row is given.
            inflater.inflate(R.layout.attribute, row, true);
        }
        else
        {
            row = (LinearLayout)view;
        }
        
        Attribute attribute = (Attribute)getGroup(groupPosition);    
        
        TextView attributeTextView = (TextView)row.findViewById(R.id.attributeTextView);
        TextView weightTextView = (TextView)row.findViewById(R.id.weightTextView);
        LinearLayout attributeLinearLayout = (LinearLayout)row.findViewById(R.id.attributeLinearLayout);
        
        // append item count to attribute name
        int total = 0;
        int totalChecked = 0;
        String name = attribute.getName();
        
        boolean isActiveOnly = this.applicationUtility.getPreferences().getBoolean(Preferences.SHOW_ACTIVE_ONLY, false);

        if (attribute.getItems() != null && !attribute.getItems().isEmpty())
        {            
            // Inactive items are skipped from both counts when the active-only preference is on;
            // the attribute is then marked checked only when every counted item is, with cascade
            // off so items keep their own states. If no item is active, both counts are 0 and the
            // attribute is marked checked.
            for (Item i : attribute.getItems())
            {
                if (!isActiveOnly || i.isActive())
                {
                	if (i.isChecked()) {totalChecked++;}
                	total++;
                }
            }
            
            // the attribute is checked when all of its counted items are checked
            attribute.setChecked(totalChecked == total, false);

            // Example: a group named Backpack with 5 counted items, 2 of them checked, is shown as
            // Backpack(2/5), with no space before the parenthesis.
            name += "(" + Integer.toString(totalChecked) + "/" + Integer.toString(total) + ")";
            
            if (this.attributeType == Attribute.ATTRIBUTE_LUGGAGE && applicationUtility.getPreferences().getBoolean(Preferences.SHOW_WEIGHT, true))
            {
                boolean isPound = this.applicationUtility.getPreferences().getBoolean(Preferences.WEIGHT_OPTION, true);
                Luggage luggage = (Luggage)attribute;
                // Called twice, once over all items and once over packed items only, both in the
                // unit chosen by isPound and honoring the active-only setting.
                String totalWeight = luggage.getTotalWeight(isPound, false, isActiveOnly);
                String packedWeight = luggage.getTotalWeight(isPound, true, isActiveOnly);
                               
                String weightText = "";
                
                // Each part is added only when its total is non-empty, so with an empty total the
                // text holds just the packed part, starting with two spaces.
                if (!totalWeight.equalsIgnoreCase(""))
                {
                    weightText += applicationUtility.getText(R.string.labelTotalWeight) + ": " + totalWeight;
                }
                
                if (!packedWeight.equalsIgnoreCase(""))
                {
                    weightText += "  " + applicationUtility.getText(R.string.labelPackedWeight) + ": " + packedWeight;
                }

                weightTextView.setText(weightText);
                weightTextView.setVisibility(View.VISIBLE);
            }    
            else
            {
                weightTextView.setVisibility(View.GONE);
            }
        }
        else
        {
            // An attribute with no items shows no weight line, so a recycled row drops the old one.
            weightTextView.setVisibility(View.GONE);
        }
        
        ImageView attributeImageView = (ImageView)row.findViewById(R.id.attributeImageView);
        
        if (this.attributeType == Attribute.ATTRIBUTE_LOCATION)
        {
            if (this.applicationUtility.getPreferences().getBoolean(Preferences.SHOW_LOCATION_ICON, true))
            {
                Location location = (Location)attribute;
                String icon = location.getIcon();
                // A null icon name, or one with no matching drawable, gives 0, and
                // setImageResource(0) clears the image so a recycled row keeps no old icon.
                int id = (icon == null ? 0 : attributeImageView.getResources().getIdentifier(icon, "drawable", this.context.getPackageName()));
                if (id > 0)
                {
                    attributeImageView.setImageResource(id);
                }
                else
                {
                    attributeImageView.setImageResource(0);
                }
                attributeImageView.setColorFilter(this.applicationUtility.getThemeAccentColor());
            }
        }
            
        // hide checked attributes
        if (this.applicationUtility.getPreferences().getBoolean(Preferences.HIDE_CHECKED_ITEMS, false) && attribute.isChecked())
        {
            // Both the row and its inner layout are hidden here, and the else branch restores
            // both, since rows are recycled between groups.
            row.setVisibility(View.GONE);
            attributeLinearLayout.setVisibility(View.GONE);
        }
        else
        {
            row.setVisibility(View.VISIBLE);
            attributeLinearLayout.setVisibility(View.VISIBLE);
            
            attributeTextView.setText(name);
            
            // Checked and partial colors are skipped in mass change mode, so every group then
            // takes the normal colors; each branch sets the background and both text colors,
            // leaving nothing from a recycled row.
            int color;
            
            // set background for checked attribute
            if (!PackingListApplication.inMassChangeMode && attribute.isChecked())
            {   
                attributeLinearLayout.setBackgroundColor(this.applicationUtility.getColor(Preferences.CHECKED_BACKGROUND_COLOR, R.color.group_background_checked));
                color = this.applicationUtility.getColor(Preferences.CHECKED_TEXT_COLOR, R.color.normal_text);
                attributeTextView.setTextColor(color);
                weightTextView.setTextColor(color);
            }
            // set background for partial checked attribute
            else if (!PackingListApplication.inMassChangeMode && totalChecked > 0 && totalChecked < attribute.getItems().size())
            {
                // Reached when some but not all items are checked, e.g. 2 of 5; totalChecked
                // counts only active items when that preference is on, while the upper bound is
                // the full item list size.
                attributeLinearLayout.setBackgroundColor(this.applicationUtility.getColor(Preferences.PARTIAL_BACKGROUND_COLOR, R.color.group_background_selected));
                color = this.applicationUtility.getColor(Preferences.PARTIAL_TEXT_COLOR, R.color.normal_text);
                attributeTextView.setTextColor(color);
                weightTextView.setTextColor(color);
            }
            // restore to original background for normal attribute
            else
            {
                // A custom theme takes its group colors from preferences, falling back to the
                // given color resources; otherwise the stock light or dark platform colors follow
                // lightTheme.
                if (this.applicationUtility.isCustomTheme())
                {
                    attributeLinearLayout.setBackgroundColor(this.applicationUtility.getColor(Preferences.CATEGORY_BACKGROUND_COLOR, R.color.group_background));
                    color = this.applicationUtility.getColor(Preferences.CATEGORY_TEXT_COLOR, R.color.normal_text);
                    attributeTextView.setTextColor(color);
                    weightTextView.setTextColor(color);
                }
                else if (this.lightTheme)
                {
                    attributeLinearLayout.setBackgroundColor(this.context.getResources().getColor(android.R.color.background_light));
                    color = this.context.getResources().getColor(android.R.color.secondary_text_light);
                    attributeTextView.setTextColor(color);
                    weightTextView.setTextColor(color);
                }
                else
                {
                    attributeLinearLayout.setBackgroundColor(this.context.getResources().getColor(android.R.color.background_dark));
                    color = this.context.getResources().getColor(android.R.color.secondary_text_dark);
                    attributeTextView.setTextColor(color);
                    weightTextView.setTextColor(color);
                }
            }

        }
        
        return row;
    }

}
