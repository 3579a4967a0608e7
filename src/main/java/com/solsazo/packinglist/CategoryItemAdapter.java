/*
 * Feeds an expandable list in which each group is a category of the current Checklist and each
 * child is one of that category's items. Both row types are built from layout resources and reuse
 * the recycled convertView, then shaped by shared preferences: hide checked items, show active
 * only, manual sort, quantity, location, weight, and theme colours. Tapping an item's box or name
 * runs checkItem. Outside mass change mode, checkItem flips the checked state, tracks newly
 * checked items in justChecked and checkedItems, saves the list through dataHelper and redraws.
 * Location and luggage pickers change the item in place and save the whole list the same way. The
 * static PackingListApplication.inMassChangeMode flag switches rows from showing checked state to
 * showing selection.
 */
package com.solsazo.packinglist;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;

import java.util.ArrayList;

public class CategoryItemAdapter extends BaseExpandableListAdapter {
    /**
     * Used to inflate rows, read resources and the package name. The quantity-edit click casts it
     * to PackingList, so that icon works only when the adapter is built by that activity.
     */
    protected Context context;
	/**
	 * The checklist whose categories are the groups. Every save writes this whole object back
	 * under its own name.
	 */
	private Checklist list;
    protected ApplicationUtility applicationUtility;
    protected DataHelper dataHelper;
    protected PackingListApplication packingListApplication;
    /**
     * Read once in the constructor. setColorByTheme uses these cached flags, so an adapter made
     * before a theme change keeps the old choice for item rows.
     */
    protected boolean customTheme;
    protected boolean lightTheme;
    private int accentColor;

    /**
     * Set to true whenever an item goes from unchecked to checked. Nothing in this class clears it
     * back to false.
     */
    public boolean justChecked;
    /**
     * Created on the first check. An item is added when it becomes checked and removed (first
     * equal entry) when it is unchecked. Mass-change selection never touches it.
     */
    public ArrayList<Item> checkedItems;

    /**
     * Swaps the backing checklist without calling notifyDataSetChanged, so rows keep showing the
     * old list until the list view is refreshed.
     */
    public void setList(Checklist list){
    	this.list = list;
    }

    public CategoryItemAdapter(Context context, Checklist list, DataHelper dataHelper){
        this.list = list;
    	this.context = context;
    	this.dataHelper = dataHelper;
    	// Theme flags and the accent colour are read here once; the accent tints every icon the
    	// row methods show.
    	applicationUtility = new ApplicationUtility(context);
    	packingListApplication = (PackingListApplication) PackingListApplication.getInstance();
    	customTheme = applicationUtility.isCustomTheme();
    	lightTheme = applicationUtility.isLightTheme();
    	accentColor = applicationUtility.getThemeAccentColor();
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Resolves through getGroup, so child positions index directly into the category's item
		// list in its stored order.
		return ((Category) this.getGroup(groupPosition)).getItems().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The position doubles as the id. That is consistent with hasStableIds returning false,
		// since ids shift when items are reordered.
		return childPosition;
	}

	/**
	 * Builds one item row. Colours are applied first. Then, if the row passes the filters, every
	 * sub-view is made visible or hidden and its click listeners are rebound to this position's
	 * item; otherwise the whole row collapses to GONE.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		LinearLayout linearLayout;
        final Item item = (Item) getChild(groupPosition, childPosition);
		
        if (convertView == null) {
        	linearLayout = new LinearLayout(context);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates into a fresh LinearLayout with attachToRoot true, so the returned view is
            // that wrapper and the findViewById calls below search inside it.
            layoutInflater.inflate(R.layout.item, linearLayout, true);
        }
        else {
        	linearLayout = (LinearLayout) convertView;
        }

        final LinearLayout itemLinearLayout = (LinearLayout) linearLayout.findViewById(R.id.itemLinearLayout);
        final TextView itemTextView = (TextView) linearLayout.findViewById(R.id.itemTextView);
        final ImageView locationImageView = (ImageView) linearLayout.findViewById(R.id.locationImageView);
        final TextView locationTextView = (TextView) linearLayout.findViewById(R.id.locationTextView);
        final TextView luggageTextView = (TextView) linearLayout.findViewById(R.id.luggageTextView);
        final TextView weightTextView = (TextView) linearLayout.findViewById(R.id.weightTextView);
        final CheckedTextView checkTextView = (CheckedTextView) linearLayout.findViewById(R.id.itemCheckedTextView);
        final ImageView draggerImageView = (ImageView) linearLayout.findViewById(R.id.draggerImageView);
        final ImageView infoImageView = (ImageView) linearLayout.findViewById(R.id.infoImageView);
        final ImageView quantityEditImageView = (ImageView) linearLayout.findViewById(R.id.quantityEditImageView);

        // Runs before the visibility test, so hidden rows are coloured too, which matters when a
        // recycled view later becomes visible.
        setColorByTheme(item,itemTextView,locationTextView,luggageTextView,itemLinearLayout);

        // Operator precedence makes mass change mode override both filters: with it on, every
        // child is shown even when hide checked items or show active only would hide it. Otherwise
        // a child is shown only when it passes both filters, and is hidden when it does not.
        if (PackingListApplication.inMassChangeMode || (!applicationUtility.getPreferences().getBoolean(Preferences.HIDE_CHECKED_ITEMS, false) || !item.isChecked())
        	    && (!applicationUtility.getPreferences().getBoolean(Preferences.SHOW_ACTIVE_ONLY, false) || item.isActive())){
	        itemLinearLayout.setVisibility(View.VISIBLE);
	        linearLayout.setVisibility(View.VISIBLE);
	        itemTextView.setVisibility(View.VISIBLE);
	        luggageTextView.setVisibility(View.VISIBLE);
	        weightTextView.setVisibility(View.VISIBLE);
	        checkTextView.setVisibility(View.VISIBLE);
	        infoImageView.setVisibility(View.VISIBLE);
	        // In manual sort mode the drag handle takes the check box's place, overriding the
	        // VISIBLE set just above.
	        if (applicationUtility.getPreferences().getBoolean(Preferences.MANUAL_SORT_MODE, false)){
	        	draggerImageView.setImageResource(R.drawable.reorder);
	        	draggerImageView.setColorFilter(accentColor);
	        	draggerImageView.setVisibility(View.VISIBLE);
	            checkTextView.setVisibility(View.GONE);
	        }
	        else{
	        	draggerImageView.setVisibility(View.GONE);
	            checkTextView.setVisibility(View.VISIBLE);
	        }
            // The quantity icon shows only when needPurchaseNoAds is false and both SHOW_QUANTITY
            // and SHOW_QUANTITY_EDIT_ICON are on (each defaults to true).
            if (!PackingListApplication.needPurchaseNoAds && applicationUtility.getPreferences().getBoolean(Preferences.SHOW_QUANTITY, true) && applicationUtility.getPreferences().getBoolean(Preferences.SHOW_QUANTITY_EDIT_ICON, true)) {
                quantityEditImageView.setVisibility(View.VISIBLE);
                quantityEditImageView.setColorFilter(accentColor);
            }
            else{
                quantityEditImageView.setVisibility(View.GONE);
            }
	        
	        // The info icon appears only for a non-null, non-empty note; otherwise it is GONE even
	        // though it was made visible above.
	        if (item.getNote() != null && !item.getNote().equalsIgnoreCase("")){
	        	infoImageView.setImageResource(R.drawable.info);
	        	infoImageView.setColorFilter(accentColor);
	        	infoImageView.setVisibility(View.VISIBLE);
	        }
	        else{
	        	infoImageView.setVisibility(View.GONE);
	        }
	        
	        infoImageView.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View view){
                    // Re-reads the note at click time, so a popup opens only if the item still has
                    // a note then.
                    if (item.getNote() != null && !item.getNote().equalsIgnoreCase("")) {
                        applicationUtility.showPopupWindow(view,item.getName(),item.getNote());
                    }
                }
            });
	
	        quantityEditImageView.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view){
                    // Hands the item to the dialog through the static
                    // ItemDetailHelper.selectedItem and the activity's position fields. These must
                    // be set before showDialog, because the dialog reads them.
                    PackingList packingList = (PackingList) context;
	                ItemDetailHelper.selectedItem = item;
                    packingList.selectedCategoryPosition = groupPosition;
                    packingList.selectedItemPosition = childPosition;
                    packingList.showDialog(PackingList.EDIT_QUANTITY);
	            }
	        });

	        String itemName = item.getName();
	        // For example, name "Socks" with quantity 3 and SHOW_QUANTITY on shows "Socks (3)";
	        // quantity 1 or SHOW_QUANTITY off shows plain "Socks".
	        itemTextView.setText(applicationUtility.getPreferences().getBoolean(Preferences.SHOW_QUANTITY, true) && item.getQuantity() > 1 ? itemName + " (" + Integer.toString(item.getQuantity()) + ")" : itemName);
	        if (item.isChecked())
                itemTextView.setPaintFlags(itemTextView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            else
                itemTextView.setPaintFlags(itemTextView.getPaintFlags()& ~Paint.STRIKE_THRU_TEXT_FLAG);
	        
	        if (applicationUtility.getPreferences().getBoolean(Preferences.SHOW_LOCATION, true)){
	        	if (item.getLocation() != null){
	                // Turns the location's icon name into a drawable id by resource lookup. A null
	                // icon name gives 0, and getIdentifier also returns 0 for a name with no
	                // drawable, so either case falls through to the text label.
	                int iconId = item.getLocation().getIcon() == null ? 0 : locationImageView.getResources().getIdentifier(item.getLocation().getIcon(), "drawable", context.getPackageName());
	                if (iconId > 0 && applicationUtility.getPreferences().getBoolean(Preferences.SHOW_LOCATION_ICON, true)){
	                    locationImageView.setImageResource(iconId);
	                    locationImageView.setColorFilter(accentColor);
	                    locationImageView.setVisibility(View.VISIBLE);
	                    locationTextView.setVisibility(View.GONE);
	                }
	                else{
	                    locationImageView.setImageResource(0);
	                    // A location named "other", in any letter case, is shown as blank text
	                    // instead of its name.
	                    locationTextView.setText(item.getLocation().getName().equalsIgnoreCase("other") ? "" : item.getLocation().getName());
	                    locationTextView.setVisibility(View.VISIBLE);
	                }
	        	}
	        }
	        else{
	        	locationImageView.setVisibility(View.GONE);
	        	locationTextView.setVisibility(View.GONE);
	        }
	
	        // The text is cleared as well as hidden, so a recycled row never keeps the previous
	        // item's luggage name.
	        if (item.getLuggage() != null && !item.getLuggage().getName().equalsIgnoreCase("")){
	        	luggageTextView.setText(item.getLuggage().getName());
	        	luggageTextView.setVisibility(View.VISIBLE);
	        }
	        else{
	        	luggageTextView.setText("");
	        	luggageTextView.setVisibility(View.GONE);
	        }
	
	        // Shared by the location text and icon. The names are listed from getLocations(false),
	        // and the picked index is looked up in a fresh getLocations(false) call, so both calls
	        // must return the same order.
	        OnClickListener locationOnClickListener = new OnClickListener() {
	            public void onClick(View view) {
	                int locationCount = PackingListApplication.getLocations(false).size();
	                CharSequence[] items = new CharSequence[locationCount];

	                for (int i=0;i<locationCount;i++){
	                	items[i] = PackingListApplication.getLocations(false).get(i).getName();
	                }

	                applicationUtility.showListDialog(R.string.labelLocation, items, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        Location location = (Location) PackingListApplication.getLocations(false).get(which);
	                        locationTextView.setText(location.getName());
	                        if (locationImageView.getVisibility() == View.VISIBLE){
	                            // Updates the icon only when the icon is the visible form; the
	                            // text is updated either way.
	                            int iconId = location.getIcon() != null ? locationImageView.getResources().getIdentifier(location.getIcon(), "drawable", context.getPackageName()) : 0;
	                            locationImageView.setImageResource(iconId);
	                        }

	                        item.setLocation(location);
	                        // The change is made on the item object inside list, so saving list
	                        // persists it.
	                        dataHelper.saveList(list.getName(), list);
	                    }
	                });
	            }
	        };
	
	        locationTextView.setOnClickListener(locationOnClickListener);
	        locationImageView.setOnClickListener(locationOnClickListener);
	
	        luggageTextView.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	                // Same pattern as the location picker. The index from the dialog is resolved
	                // against a new getLuggages(false) call, so its order must match the one used
	                // for the names.
	                int luggageCount = PackingListApplication.getLuggages(false).size();
	                CharSequence[] items = new CharSequence[luggageCount];

	                for (int i=0;i<luggageCount;i++){
	                	items[i] = PackingListApplication.getLuggages(false).get(i).getName();
	                }

	                applicationUtility.showListDialog(R.string.labelLuggage, items, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        Luggage luggage = (Luggage) PackingListApplication.getLuggages(false).get(which);
	                        luggageTextView.setText(luggage.getName());
	                        item.setLuggage(luggage);
	                        dataHelper.saveList(list.getName(), list);
	                    }
	                });
	            }
	        });
	
	        if (applicationUtility.getPreferences().getBoolean(Preferences.SHOW_WEIGHT, true)){
		        // The WEIGHT_OPTION flag (default true) is passed to the item to choose the weight
		        // format. An empty result hides the view rather than showing a blank.
		        String displayWeightText = item.getWeightText(applicationUtility.getPreferences().getBoolean(Preferences.WEIGHT_OPTION, true));
		        if (displayWeightText.equalsIgnoreCase("")){
		        	weightTextView.setVisibility(View.GONE);
		        }
		        else{
		    		weightTextView.setVisibility(View.VISIBLE);
		    		weightTextView.setText(displayWeightText);
		        }
	        }
	        else{
	        	weightTextView.setVisibility(View.GONE);
	        }
	        // In mass change mode the box reflects selection, otherwise the packed state;
	        // checkItem flips the matching field.
	        checkTextView.setChecked(PackingListApplication.inMassChangeMode ? item.isSelected() : item.isChecked());
	
	        checkTextView.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	                ((CheckedTextView)view).toggle();
	                checkItem(item,itemTextView);
	            }
	        });
	
	        itemTextView.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	            	checkItem(item,itemTextView);
	            }
	        });
        }
        else{
        	// Only the visibility changes here. Listeners bound when this view last showed another
        	// item stay attached until the row is shown again and rebound.
        	linearLayout.setVisibility(View.GONE);
        	itemLinearLayout.setVisibility(View.GONE);
        }
        
        // Runs for visible and hidden rows alike. In mass change mode it removes the strikethrough
        // set at 151, since that branch only looks at isChecked.
        crossOffItem(item, itemTextView);

        return linearLayout;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// A category whose item list is null reports zero children instead of failing.
		if (((Category) this.getGroup(groupPosition)).getItems() != null)
			return ((Category) this.getGroup(groupPosition)).getItems().size();
		else
			return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Group positions follow the order of list.getCategories().
		return list.getCategories().get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return list.getCategories().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		LinearLayout linearLayout;
		if (convertView == null) {
        	linearLayout = new LinearLayout(context);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.category, linearLayout, true);
        }
        else {
        	linearLayout = (LinearLayout) convertView;
        }

       	final Category category = (Category) getGroup(groupPosition);
        TextView textView = (TextView) linearLayout.findViewById(R.id.categoryTextView);
        ImageView draggerImageView = (ImageView) linearLayout.findViewById(R.id.draggerImageView);
        LinearLayout categoryLinearLayout = (LinearLayout) linearLayout.findViewById(R.id.categoryLinearLayout);
        ImageView infoImageView = (ImageView) linearLayout.findViewById(R.id.infoImageView);
        ImageView pointerImageView = (ImageView) linearLayout.findViewById(R.id.pointerImageView);
        // The pointer icon shows only for categories that allow adding items.
        if (category.isAddItemAllowed())
        	pointerImageView.setVisibility(View.VISIBLE);
        else
        	pointerImageView.setVisibility(View.GONE);

        String categoryName = category.getName();
        boolean activeOnly = applicationUtility.getPreferences().getBoolean(Preferences.SHOW_ACTIVE_ONLY, false);
        // With show active only on, inactive items are left out of both counts. Example: 5 items,
        // 2 of them inactive, and 2 of the 3 active ones checked gives the suffix "(2/3)".
        int checkedItemsCount = 0, categoryItemsCount = 0;
        // For a null or empty item list there is no count suffix, and setChecked is not called, so
        // the category keeps whatever checked state it already had.
        if (category.getItems() != null && !category.getItems().isEmpty()){
        	for (Item item : category.getItems()){
	        	if (!activeOnly || item.isActive()){
	        		if (item.isChecked())
	        			checkedItemsCount++;
	        		categoryItemsCount++;
	        	}
        	}

        	// Compares against the counted items, so with show active only on, a category whose
        	// active items are all checked is marked checked even when inactive ones are not.
        	category.setChecked(checkedItemsCount == categoryItemsCount, false);

        	categoryName = categoryName + " (" + Integer.toString(checkedItemsCount) + "/" + Integer.toString(categoryItemsCount) + ")";
        }

        // A fully checked category row is hidden only when HIDE_CHECKED_ITEMS is set.
        if (!applicationUtility.getPreferences().getBoolean(Preferences.HIDE_CHECKED_ITEMS, false) || !category.isChecked(activeOnly)){
        	linearLayout.setVisibility(View.VISIBLE);
        	textView.setVisibility(View.VISIBLE);
        	categoryLinearLayout.setVisibility(View.VISIBLE);
	        infoImageView.setVisibility(View.VISIBLE);
	        if (applicationUtility.getPreferences().getBoolean(Preferences.MANUAL_SORT_MODE, false)){
	        	draggerImageView.setImageResource(R.drawable.reorder);
	        	draggerImageView.setColorFilter(accentColor);
	        	draggerImageView.setVisibility(View.VISIBLE);
	        	// With the drag handle shown, the name gets 5 px left padding. Without it, the
	        	// name is indented by getPixels(35) instead.
	        	textView.setPadding(5, 5, 0, 5);
	        }
	        else{
	        	draggerImageView.setVisibility(View.GONE);
	        	textView.setPadding(applicationUtility.getPixels(35), 5, 0, 5);
	        }
	        
	        if (category.getNote() != null && !category.getNote().equalsIgnoreCase("")){
	        	infoImageView.setVisibility(View.VISIBLE);
	        }
	        else{
	        	infoImageView.setVisibility(View.GONE);
	        }
	        
	        infoImageView.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View view){
                    if (category.getNote() != null && !category.getNote().equalsIgnoreCase(""))
                        applicationUtility.showPopupWindow(view,category.getName(),category.getNote());
                }
            });


            // Appends the packed weight after two spaces, computed with the same format flag and
            // active-only filter as the counts.
            categoryName += applicationUtility.getPreferences().getBoolean(Preferences.SHOW_WEIGHT, true) ? "  " + category.getPackedWeight(applicationUtility.getPreferences().getBoolean(Preferences.WEIGHT_OPTION, true), activeOnly) : "";
	        textView.setText(categoryName);
	        // Colours are chosen in priority order: fully checked, then partly checked, then
	        // custom theme, then the plain light or dark theme. Mass change mode skips the first
	        // two. Example with show active only off: 2 of 5 items checked gives the partial
	        // colours.
	        if (!PackingListApplication.inMassChangeMode && category.isChecked(activeOnly)){
	        	categoryLinearLayout.setBackgroundColor(applicationUtility.getColor(Preferences.CHECKED_BACKGROUND_COLOR, R.color.group_background_checked));
	        	textView.setTextColor(applicationUtility.getColor(Preferences.CHECKED_TEXT_COLOR, R.color.normal_text));        	
	        }
	        else if (!PackingListApplication.inMassChangeMode && checkedItemsCount > 0 && checkedItemsCount < category.getItems().size()){
	        	categoryLinearLayout.setBackgroundColor(applicationUtility.getColor(Preferences.PARTIAL_BACKGROUND_COLOR, R.color.group_background_selected));
	        	textView.setTextColor(applicationUtility.getColor(Preferences.PARTIAL_TEXT_COLOR, R.color.normal_text));        	
	        }
	        else if (applicationUtility.isCustomTheme()){
	            categoryLinearLayout.setBackgroundColor(applicationUtility.getColor(Preferences.CATEGORY_BACKGROUND_COLOR, R.color.group_background));
	            textView.setTextColor(applicationUtility.getColor(Preferences.CATEGORY_TEXT_COLOR, R.color.normal_text));
	        }else{
	        	if (lightTheme){
	                categoryLinearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
	                textView.setTextColor(context.getResources().getColor(android.R.color.secondary_text_light));
	        	}
	        	else{
	                categoryLinearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
	                textView.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
	        	}
	        }
        }
        else{
        	// Every part of a hidden header is set GONE so a recycled view shows nothing until it
        	// is rebound.
        	linearLayout.setVisibility(View.GONE);
        	textView.setVisibility(View.GONE);
        	draggerImageView.setVisibility(View.GONE);
        	categoryLinearLayout.setVisibility(View.GONE);
	        infoImageView.setVisibility(View.GONE);
        }

        return linearLayout;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are never selectable through the list itself, so taps reach only the listeners
		// set on each row's own views.
		return false;
	}
	
    /**
     * In mass change mode only the selection flag flips: nothing is saved and checkedItems is
     * untouched. Otherwise the state is read before it is flipped, so the item is added to
     * checkedItems only on its unchecked-to-checked change and removed only on the reverse change.
     */
    private void checkItem(Item item, TextView textView){
    	if (PackingListApplication.inMassChangeMode)
    		item.setSelected(!item.isSelected());
    	else{
	    	if (!item.isChecked()){
	    		justChecked = true;
	    		if (this.checkedItems == null)
	    			this.checkedItems = new ArrayList<Item>();
	    		this.checkedItems.add(item);
	    	}
	    	else if (this.checkedItems != null){
	    		this.checkedItems.remove(item);
	    	}
	    	item.setChecked(!item.isChecked());
	        // Strikes through the tapped text at once, before the redraw rebuilds the row.
	        crossOffItem(item, textView);
	    	// Every check or uncheck saves the whole list.
	    	dataHelper.saveList(list.getName(), list);
    	}
    	// The row is redrawn, so its box shows the new state when the name was tapped.
    	notifyDataSetChanged();
    }

    /**
     * Strikethrough is applied only when the item is checked and mass change mode is off. The
     * other paint flags are kept by OR-ing in or masking out just this one bit.
     */
    private void crossOffItem(Item item, TextView textView){
        if (!PackingListApplication.inMassChangeMode && item.isChecked())
            textView.setPaintFlags(textView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        else
            textView.setPaintFlags(textView.getPaintFlags()& ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * The text colour is decided in steps, each able to override the last: the theme's base
     * colour, then a checked-item colour, then an inactive colour, which wins over both. The
     * background is set only from the theme.
     */
    private void setColorByTheme(Item item,TextView itemTextView,TextView locationTextView,TextView luggageTextView,LinearLayout itemLinearLayout){
        int color;
        if (customTheme){
            itemLinearLayout.setBackgroundColor(applicationUtility.getColor(Preferences.ITEM_BACKGROUND_COLOR, R.color.child_background));
            color = applicationUtility.getColor(Preferences.ITEM_TEXT_COLOR, R.color.normal_text);
        }else{
            if (lightTheme){
                itemLinearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
                color = context.getResources().getColor(android.R.color.secondary_text_light);
            }
            else{
                itemLinearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
                color = context.getResources().getColor(android.R.color.secondary_text_dark);
            }
        }

        // Applies only when the user has stored a checked-item colour; without the key, checked
        // items keep the theme colour.
        if (item.isChecked() && applicationUtility.getPreferences().contains(Preferences.CHECKED_ITEM_TEXT_COLOR)) {
            color = applicationUtility.getColor(Preferences.CHECKED_ITEM_TEXT_COLOR, R.color.normal_text);
        }

        if (!item.isActive()){
            color = applicationUtility.getColor(Preferences.INACTIVE_ITEM_TEXT_COLOR, R.color.inactive_text);
        }

        itemTextView.setTextColor(color);
        locationTextView.setTextColor(color);
        luggageTextView.setTextColor(color);
    }
}
