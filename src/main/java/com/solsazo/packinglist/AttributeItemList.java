/*
 * Regroups a checklist's items under the location or luggage each item carries, shows those groups
 * in an expandable list, and lets the user edit, check, reassign and email them. onCreate reads
 * the checklist and grouping type from saved state or intent extras, builds the groups with
 * refresh (which uses getAttribute and findAttribute), sorts them and hands the shared attributes
 * list to the adapter. Edits are persisted with dataHelper.saveList, whose listener rebuilds and
 * resorts that same list, so the groups only reflect a change after a save. Mass change mode is a
 * static flag on PackingListApplication that turns checking into selecting and enables bulk
 * reassignment.
 */
package com.solsazo.packinglist;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.ItemCompareIgnoreCase;
import com.solsazo.common.OnListSavedListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Activity that groups a checklist's items by location (attributeType ATTRIBUTE_LOCATION) or
 * luggage (attributeType ATTRIBUTE_LUGGAGE), rebuilding the groups from the list's categories on
 * each save.
 */
@SuppressWarnings("unchecked")
public class AttributeItemList extends AppCompatActivity {

	/**
	 * Ids for the context menu entries; EDIT_QUANTITY and ITEM_DETAIL are instead dialog ids
	 * handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int EDIT = 1;
	private static final int CHANGE_ATTRIBUTE = 2;
	private static final int CHECKALL = 3;
	private static final int UNCHECKALL = 4;
	public static final int EDIT_QUANTITY = 28;
	private static final int ITEM_DETAIL = 21;
	
    private ExpandableListView listView;
    /**
     * The group list shown by the adapter; the same instance is passed to AttributeItemAdapter, so
     * refresh clears and refills it in place instead of assigning a new list.
     */
    private ArrayList<Attribute> attributes = new ArrayList<Attribute>();
    private AttributeItemAdapter attributeItemAdapter;
    private ApplicationUtility applicationUtility;
    /**
     * Group index from the last context menu action; it is written to saved state so that onCreate
     * can recover selectedItem after recreation.
     */
    public int selectedAttributePosition;
    public int selectedItemPosition;
    private int attributeType;
    private Checklist list;
    private DataHelper dataHelper;
    private PackingListApplication packingListApplication;
    private String listNameParm;
    /**
     * Localized name of the grouping type, reused in the title, the mass change button label and
     * the "Set" context menu entry.
     */
    private String attributeString = "";
	/**
	 * Item targeted by the last child context menu action; the ITEM_DETAIL dialog shows it and a
	 * child CHANGE_ATTRIBUTE reassigns it.
	 */
	private Item selectedItem;
	private RelativeLayout undoLinearLayout;
	private Button undoButton;
	private ItemDetailHelper itemDetailHelper;
	protected LinearLayout massChangeLinearLayout;
	protected ImageButton exitButton;
	protected Button massChangeButton;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	applicationUtility = new ApplicationUtility(this);
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with it.
        applicationUtility.setActivityTheme(this);
        setContentView(R.layout.itemlist);
       applicationUtility.setBackground(this);
        dataHelper = new DataHelper(this);
        packingListApplication = (PackingListApplication)PackingListApplication.getInstance();
        // Saved state takes precedence over intent extras; on a first launch with no intent the
        // method returns before any view or listener is wired.
        Bundle bundle = savedInstanceState;
        if (bundle == null)
        {
            if (getIntent() == null) return;
            bundle = getIntent().getExtras();
        }

        // These keys are the ones written in onSaveInstanceState, so a fresh launch and a
        // recreation are read the same way.
        attributeType = bundle.getInt("attributeType");
        list = bundle.getParcelable("checklist");
        itemDetailHelper = new ItemDetailHelper(this, dataHelper, list);

        // refresh needs list to be set because it walks its categories, and it must run before the
        // saved positions below are turned into an item.
        refresh();

        selectedAttributePosition = bundle.getInt("selectedAttributePosition");
        selectedItemPosition = bundle.getInt("selectedItemPosition");

        // Restored positions are bounds-checked against the freshly rebuilt groups; for example a
        // saved group index 3 with only two groups leaves attribute null and selectedItem unset.
        Attribute attribute = null;
        if ((list != null) && (attributes != null) && (attributes.size() > 0))
        {
            if ((selectedAttributePosition >= 0) && (selectedAttributePosition < attributes.size()))
            	attribute = attributes.get(selectedAttributePosition);
        }
        if (attribute != null)
        {
	        if ((attribute.getItems() != null) && (attribute.getItems().size() > 0))
	        {
	            if ((selectedItemPosition >= 0) && (selectedItemPosition < attribute.getItems().size()))
	            	selectedItem = attribute.getItems().get(selectedItemPosition);
	        }
        }
        itemDetailHelper.setData(null, selectedItem);
        
        listNameParm = bundle.getString("listname");

        attributeString = Attribute.getAttributeTypeString(attributeType, applicationUtility);

        String labelString =
            applicationUtility.getText(R.string.labelGroupBy) + " " + attributeString;
        packingListApplication.setDisplayTitleAndIcon(this, listNameParm, labelString, R.mipmap.packinglist, true);
        
        // The adapter is built after refresh so it starts with the populated groups it shares with
        // this activity.
        attributeItemAdapter = new AttributeItemAdapter(this, attributes, list, attributeType, dataHelper);
        listView = (ExpandableListView)findViewById(R.id.myList);
        registerForContextMenu(listView);
        listView.setAdapter(attributeItemAdapter);
       
        // Refresh the view whenever the list is saved
        dataHelper.setOnListSavedListener(new OnListSavedListener() {

			@Override
			public void onListSaved() {
				// refresh alone does not notify the adapter; sortAttributes does, so each save
				// ends in a rebuilt, sorted and redrawn list.
				refresh();
				sortAttributes();
				packingListApplication.displayUndoBar(attributeItemAdapter, undoLinearLayout, false);
			}
        	
        });
        
        // Add listener for when the undo button is pressed 
        undoLinearLayout = (RelativeLayout)findViewById(R.id.undoLinearLayout);
        undoButton = (Button)findViewById(R.id.undoButton);
        undoButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// Undo pops the most recent entry from the adapter's checkedItems, unchecks it and
				// saves, so repeated taps walk back through the entries newest first; an empty
				// list does nothing.
				if ((attributeItemAdapter.checkedItems != null) && (attributeItemAdapter.checkedItems.size() > 0))
				{
					int indexLastItem = attributeItemAdapter.checkedItems.size() - 1;
					attributeItemAdapter.checkedItems.get(indexLastItem).setChecked(false);
					attributeItemAdapter.checkedItems.remove(indexLastItem);
					dataHelper.saveList(list.getName(), list);
				}				
			}        	
        });

        packingListApplication.updateHidePackedItems(null, undoLinearLayout);
        
		// Sort the attribute items
		sortAttributes();
		massChangeLinearLayout = (LinearLayout)findViewById(R.id.massChangeLinearLayout);
		exitButton = (ImageButton)findViewById(R.id.exitButton);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving mass change hides the bar and clears the global flag; the redraw lets
				// rows return to normal mode.
				massChangeLinearLayout.setVisibility(View.GONE);
				// Exit mass change mode
				PackingListApplication.inMassChangeMode = false;
				attributeItemAdapter.notifyDataSetChanged();
			}		
		});
		
		massChangeButton = (Button)findViewById(R.id.massChangeButton);
		massChangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choices come from the global location or luggage list; it is final so the dialog
				// callback can index it with which.
				final ArrayList<Attribute> attributeList;
				if (attributeType == Attribute.ATTRIBUTE_LOCATION)
					attributeList = PackingListApplication.getLocations(false);
				else
					attributeList = PackingListApplication.getLuggages(false);
				changeAttribute(attributeList, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Every item marked selected, in any group, gets the chosen
								// attribute and is deselected, then one save rebuilds the groups
								// so the items move under the new name; mass change mode stays on
								// afterwards.
								if ((attributes != null) && (attributes.size() > 0))
								{
									for (Attribute attribute : attributes)
									{
										if ((attribute != null) && (attribute.getItems() != null))
										{
											for (Item item : attribute.getItems())
											{
												if (item.isSelected())
												{
													if (attributeType == Attribute.ATTRIBUTE_LOCATION)
														item.setLocation((Location)attributeList.get(which));
													else
														item.setLuggage((Luggage)attributeList.get(which));
													item.setSelected(false);
												}
											}
										}
									}
									dataHelper.saveList(list.getName(), list);
								}
							}
						});			
			}
			
		});
		
        applicationUtility.loadAds(this);
    }

    /**
     * Rebuilds the groups from scratch: each item of each non-empty category is appended to the
     * group whose name matches its location or luggage ignoring case, with a new Location or
     * Luggage standing in when the item has none. Items named with "Kitchen" and "kitchen" end up
     * in one group, in category order.
     */
    private void refresh()
    {
        attributes.clear();
        for (Category category : list.getCategories())
		{
			if ((category.getItems() != null) && (category.getItems().size() > 0))
			{
		        for (Item item : category.getItems())
		        {
		            // Get the item's location or luggage
		        	Attribute attribute = null;
		            switch (attributeType)
		            {
		                case Attribute.ATTRIBUTE_LOCATION:
		                	attribute = item.getLocation() != null ? item.getLocation() : new Location();
		                	break;
		                case Attribute.ATTRIBUTE_LUGGAGE:
		                	attribute = item.getLuggage() != null ? item.getLuggage() : new Luggage();
		                	break;
		            }

		            // Add the attribute to the array (if it doesn't exist)
		            attribute = getAttribute(attributeType, attribute);
		            attribute.getItems().add(item);
		        }
			}
		}
    }
    
    
	/**
	 * These are managed dialogs: onCreateDialog runs once per id and onPrepareDialog runs each
	 * time one is shown, so both load selectedItem to keep a reused detail dialog current.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id)
		{
			case EDIT_QUANTITY: return itemDetailHelper.createQuantityEditDialog();
			case ITEM_DETAIL: itemDetailHelper.setData(null, selectedItem); return itemDetailHelper.getItemDetail(false);
			default: return null;
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == EDIT_QUANTITY)
		{
			itemDetailHelper.prepareQuantityEditDialog(dialog);
		}
		else if (id == ITEM_DETAIL)
		{
			itemDetailHelper.setData(null, selectedItem);			
			itemDetailHelper.prepareItemDetail(dialog, false);						
		}

	}	
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the group whose name matches parmAttribute ignoring case; otherwise creates a group
     * of the same kind, copying the name plus the icon for a location or the three weight fields
     * for luggage, gives it an empty item list and appends it. The copy keeps the group's item
     * list apart from the attribute objects held by items.
     */
    private Attribute getAttribute(int attributeType, Attribute parmAttribute)
    {
    	Attribute returnAttribute = null;
        int attributePosition = findAttribute(parmAttribute.getName());
        if (attributePosition < 0)
        {
            switch (attributeType)
            {
	            case Attribute.ATTRIBUTE_LOCATION:
	            	returnAttribute = new Location();
	            	((Location)returnAttribute).setIcon(((Location)parmAttribute).getIcon());
	            	break;
	            case Attribute.ATTRIBUTE_LUGGAGE:
	            	returnAttribute = new Luggage();
	    			((Luggage)returnAttribute).setWeightInGrams(((Luggage)parmAttribute).getWeightInGrams());
	    			((Luggage)returnAttribute).setWeightInPounds(((Luggage)parmAttribute).getWeightInPounds());
	    			((Luggage)returnAttribute).setWeightInOunces(((Luggage)parmAttribute).getWeightInOunces());	            	
	            	break;
	            // Any other type gets a plain Attribute carrying only the name and items.
	            default: returnAttribute = new Attribute(); break;
            }
            returnAttribute.setName(parmAttribute.getName());
            returnAttribute.setItems(new ArrayList<Item>());
            attributes.add(returnAttribute);
        }
        else
        {
            returnAttribute = attributes.get(attributePosition);
        }
        return returnAttribute;
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	// Same keys that onCreate reads back, including both selection positions.
    	outState.putParcelable("checklist", list);
        outState.putString("listname", listNameParm);
        outState.putInt("attributeType", attributeType);

        outState.putInt("selectedAttributePosition", selectedAttributePosition);
        outState.putInt("selectedItemPosition", selectedItemPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.attribute_options, menu);
        // The hide-checked icon is synced with the preference, and the mass change icon variant is
        // picked to contrast with the theme.
        MenuItem optionMenu = menu.findItem(R.id.hideCheckedItems);
        packingListApplication.updateHidePackedItems(optionMenu, null);
        MenuItem massChangeMenu = menu.findItem(R.id.massChangeMode);
        if (applicationUtility.isLightTheme()) 
        	massChangeMenu.setIcon(R.drawable.copy_dark);
        else 
        	massChangeMenu.setIcon(R.drawable.copy);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home)
        {
        	this.onBackPressed();
        }
        else if (item.getItemId() == R.id.hideCheckedItems)
        {
			// Save state of list so we can undo changes
			packingListApplication.displayUndoBar(attributeItemAdapter, undoLinearLayout, true);

        	// Toggle display of packed items
        	applicationUtility.savePreferences(Preferences.HIDE_CHECKED_ITEMS, 
        			!applicationUtility.getPreferences().getBoolean(Preferences.HIDE_CHECKED_ITEMS, false));
        	// The preference was just inverted from its stored value (false when never set); the
        	// adapter is redrawn and the menu icon updated to the new state.
        	attributeItemAdapter.notifyDataSetChanged();
        	
            // Set icon based on current state
            packingListApplication.updateHidePackedItems(item, undoLinearLayout);
        }
        else if (item.getItemId() == R.id.uncheckAll)
        {
    		// Reset categories
            for (Category category : list.getCategories())
            	if (PackingListApplication.inMassChangeMode)
            		category.setSelected(false);
            	else
            		category.setChecked(false);

			// Save state of list so we can undo changes
            packingListApplication.displayUndoBar(attributeItemAdapter, undoLinearLayout, true);
            
    		// Reset attributes
    		for (Attribute attribute : attributes)
    		{
    			// In mass change mode only the categories' selection flags are cleared and groups
    			// keep their checked state; otherwise categories and groups are unchecked. The
    			// list is saved in both modes, which rebuilds the groups.
    			if (!PackingListApplication.inMassChangeMode)
    				attribute.setChecked(false);
    		}
    		dataHelper.saveList(list.getName(), list);

        }
        else if (item.getItemId() == R.id.expandAll)
        {
        	expandAll();
        }
        else if (item.getItemId() == R.id.collapseAll)
        {
        	// Collapsing walks every group index the adapter reports, mirroring expandAll.
        	for (int i = 0; i < attributeItemAdapter.getGroupCount(); i++)
        	{
        		listView.collapseGroup(i);
        	}
        }
        else if (item.getItemId() == R.id.sendList)
        {
            // Builds a plain-text body: each group name in brackets on its own line, for luggage a
            // weight line, then one indented line per item and a blank line between groups;
            // nothing is sent when there are no groups.
            if ((attributes != null) && (attributes.size() > 0))
            {
                StringBuilder strBuilder = new StringBuilder();

                boolean showActiveOnly = 
                		applicationUtility.getPreferences().getBoolean(Preferences.SHOW_ACTIVE_ONLY, false);
                boolean weightOption = 
                		applicationUtility.getPreferences().getBoolean(Preferences.WEIGHT_OPTION, true);             
            	
            	for (Attribute attribute : attributes)
                {
                	strBuilder.append("[" + attribute.getName() + "]\n");
                	
                	if (attributeType == Attribute.ATTRIBUTE_LUGGAGE)
                	{
                		// When grouping by luggage, getAttribute creates every group as a Luggage,
                		// so this cast matches the objects in attributes.
                		Luggage luggage = (Luggage)attribute;
                		
                		// Get total and packed weight
                		String totalWeightStr = luggage.getTotalWeight(weightOption, false, showActiveOnly);
                		String packedWeightStr = luggage.getTotalWeight(weightOption, true, showActiveOnly);         			
                		
        				// Each weight part is left out when its string is empty, and the packed
        				// part is preceded by two spaces so both fit on one line.
        				strBuilder.append("    " +                				
        					// Total weight
        					(totalWeightStr.equalsIgnoreCase("") ? "" : applicationUtility.getText(R.string.labelTotalWeight) + ": " +
                			totalWeightStr) +		            			
                    		
                			// Packed weight
                			(packedWeightStr.equalsIgnoreCase("") ? "" : "  " + applicationUtility.getText(R.string.labelPackedWeight) + ": " +
                			packedWeightStr)
                		);
                	}
            		// Ends the weight line for luggage; for location groups, whose header already
            		// ended with a newline, this leaves an empty line under the header.
            		strBuilder.append("\n");
                	
                    if ((attribute.getItems() != null) && (attribute.getItems().size() > 0))
                    {
                    	for (Item groupItem : attribute.getItems())
                        {
                    		strBuilder.append("    " + groupItem.getName());
                    		
                            // Quantity
                            if (groupItem.getQuantity() > 0)
                            {
	    					    // Quantity is written only when positive, directly after the name
	    					    // with no space, as in "Socks(2)".
	    					    strBuilder.append("(" + ApplicationUtility.doubleToString(groupItem.getQuantity()) + ")");
                            }
                            
                            // Weight
        					if (applicationUtility.getPreferences().getBoolean(Preferences.SHOW_WEIGHT, true))
        					{
								// The weight is added after " - " only when SHOW_WEIGHT is on
								// (default true) and the item's weight text is not empty.
								String weightStr = groupItem.getWeightText(weightOption);
								if (!weightStr.equalsIgnoreCase(""))
									strBuilder.append(" - " + weightStr);
        					}

							strBuilder.append("\n");
							
                            // Note
                            if ((groupItem.getNote() != null) && (!groupItem.getNote().equalsIgnoreCase("")))
                    		strBuilder.append("        " + groupItem.getNote() + "\n");                            
                        }
                    }
                    strBuilder.append("\n");
                }
                // The list name and the built text are handed to the email helper.
                applicationUtility.sendEmail(null, list.getName(), strBuilder.toString(), "");
            }
        }
        else if (item.getItemId() == R.id.massChangeMode)
        {
        	// Show mass change buttons
        	massChangeLinearLayout.setVisibility(View.VISIBLE);
        	// The button label names the grouping type, and category selection flags are cleared
        	// so no earlier selection carries into the new session.
        	massChangeButton.setText(applicationUtility.getText(R.string.labelMassChange) + " - " + attributeString);
        	PackingListApplication.inMassChangeMode = true;
        	
        	// Reset the "selected" status
            for (Category category : list.getCategories())
            	category.setSelected(false);
        }
        return true;
    }

	private void expandAll() {
        for (int i = 0; i < attributeItemAdapter.getGroupCount(); i++)
        {
        	listView.expandGroup(i);
        }
	}    
    
    /**
     * Sorts each group's items with the case-insensitive item comparator, then the groups by
     * Attribute's natural order, and redraws; with no groups nothing is sorted or notified.
     */
    private void sortAttributes()
    {
    	ItemCompareIgnoreCase icic = new ItemCompareIgnoreCase();
        if ((attributes != null) && (attributes.size() > 0))
        {
            for (Attribute attribute : attributes)
            {
                if ((attribute.getItems() != null) && (attribute.getItems().size() > 0))
                {
                    Collections.sort(attribute.getItems(), icic);
                }
            }
            Collections.sort(attributes);
            attributeItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear scan returning the index of the first group whose name equals attributeName ignoring
     * case, so "Car" finds "car"; a null name or no match returns -1, which getAttribute treats as
     * "create a new group".
     */
    private int findAttribute(String attributeName)
    {
        int index = -1;
        if (attributeName != null)
        {
            for (int i = 0; i < attributes.size(); i++)
            {
                Attribute a = attributes.get(i);
                if (a != null)
                {
                    if ((a.getName() != null) &&
                        (a.getName().equalsIgnoreCase(attributeName)))
                    {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }
    
	/**
	 * Child rows get Edit, group rows get a header and check/uncheck all, and both get "Set" plus
	 * the grouping type except in mass change mode.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);


        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
            menu.add(Menu.NONE, EDIT, Menu.NONE, applicationUtility.getText(R.string.labelEdit));
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        {
        	menu.setHeaderTitle(applicationUtility.getText(R.string.titleSelectedCategory));
            menu.add(Menu.NONE, CHECKALL, Menu.NONE, applicationUtility.getText(R.string.labelCheckAll));        	
            menu.add(Menu.NONE, UNCHECKALL, Menu.NONE, applicationUtility.getText(R.string.labelUncheckAll));        	
        }
        if (!PackingListApplication.inMassChangeMode)
        	menu.add(Menu.NONE, CHANGE_ATTRIBUTE, Menu.NONE, 
        			// Set {attribute type}
        			applicationUtility.getText(R.string.labelSet) + " " + attributeString);        			
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	super.onContextItemSelected(item);
    	ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // The group index is kept in a field because checkItems and onSaveInstanceState read it
        // later; indexing attributes assumes the adapter's groups follow the same order.
        selectedAttributePosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        Attribute attribute = attributes.get(selectedAttributePosition);
    	if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
        {
            selectedItemPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            // A group row unpacks to a negative child position, so only real child rows reach the
            // item lookup.
            if (selectedItemPosition >= 0)
            {
            	// Get the selected item
                selectedItem = attribute.getItems().get(selectedItemPosition);
        		final ArrayList<Attribute> attributeList;
                // The child reassign callback uses the selectedItem field at the moment the user
                // picks a choice.
                switch (item.getItemId())
                {
                	case EDIT:
                		showDialog(ITEM_DETAIL);
                		return true;
                	case CHANGE_ATTRIBUTE:
        				if (attributeType == Attribute.ATTRIBUTE_LOCATION)
        					attributeList = PackingListApplication.getLocations(false);
        				else
        					attributeList = PackingListApplication.getLuggages(false);        		
        				changeAttribute(attributeList, 
        						new DialogInterface.OnClickListener() {
        							@Override
        							public void onClick(DialogInterface dialog,
        									int which) {
        								if (attributeType == Attribute.ATTRIBUTE_LOCATION)
        									selectedItem.setLocation((Location)attributeList.get(which));
        								else
        									selectedItem.setLuggage((Luggage)attributeList.get(which));
        								dataHelper.saveList(list.getName(), list);        								
        							}
        						});
        				return true;
                }
            }
        }
        else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        {

        	switch (item.getItemId())
            {
            	case CHANGE_ATTRIBUTE:
    				final ArrayList<Attribute> attributeList;
    				if (attributeType == Attribute.ATTRIBUTE_LOCATION)
    					attributeList = PackingListApplication.getLocations(false);
    				else
    					attributeList = PackingListApplication.getLuggages(false);        		
    				changeAttribute(attributeList, 
    						new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog,
    									int which) {
    								// Every item in the long-pressed group gets the chosen
    								// attribute; after the save, refresh merges them into the
    								// group bearing that name.
    								if ((attribute != null) && (attribute.getItems() != null))
    					    		{        						
    									for (Item groupItem : attribute.getItems())
    									{
    										if (attributeType == Attribute.ATTRIBUTE_LOCATION)
    											groupItem.setLocation((Location)attributeList.get(which));
    										else
    											groupItem.setLuggage((Luggage)attributeList.get(which));
    									}
    									dataHelper.saveList(list.getName(), list);        								
    								}
    							}
    						});
    				
            		return true;
                // Checking or unchecking applies to the group at selectedAttributePosition, set
                // just above.
                case CHECKALL: checkItems(true); return true;
            	case UNCHECKALL: checkItems(false); return true;
            }        	
        }
        return true;
    }

    /**
     * In mass change mode marks every item in the group selected or not and only redraws, without
     * saving; otherwise sets the group's checked flag and saves, which triggers the rebuild and
     * redraw.
     */
    private void checkItems(boolean checkedStatus)
    {
    	if (selectedAttributePosition >= 0)
        {
            Attribute attribute = attributes.get(selectedAttributePosition);
            if (attribute != null)
            {
				if (PackingListApplication.inMassChangeMode)
				{
	                if (attribute.getItems() != null)
	                {
	                	for (Item item : attribute.getItems())
	                		item.setSelected(checkedStatus);
	                }
            		attributeItemAdapter.notifyDataSetChanged();
				}
				else
				{
	                attribute.setChecked(checkedStatus);
	            	dataHelper.saveList(list.getName(), list);
				}
            }
        }    	
    }
    
    /**
     * Builds the dialog labels in the same order as attributeList, so the index the dialog reports
     * maps back to the matching attribute; a null list shows no dialog.
     */
    private void changeAttribute(ArrayList<Attribute> attributeList, DialogInterface.OnClickListener onClickListener)
	{
		if (attributeList != null){
			CharSequence[] attributeItems = new CharSequence[attributeList.size()];
			for (int i = 0; i < attributeList.size(); i++)
				attributeItems[i] = attributeList.get(i).getName();
			applicationUtility.showListDialog(
					attributeType == Attribute.ATTRIBUTE_LOCATION ? R.string.labelLocation : R.string.labelLuggage, 
					attributeItems, onClickListener);        		
		}        	
	}
    
	@Override
	protected void onStart() {
		// Paired with stopActivity in onStop; groups are expanded on start when ALWAYS_EXPAND_ALL
		// is set.
		PackingListApplication.startActivity();
		
		super.onStart();
		if (applicationUtility.getPreferences().getBoolean(Preferences.ALWAYS_EXPAND_ALL, false))
			expandAll();
	}

	@Override
	protected void onStop() {
		PackingListApplication.stopActivity();
		super.onStop();
	}

	// Called after the activity has been stopped
	@Override
	protected void onRestart() {
		super.onRestart();
		if (applicationUtility.getPreferences().getBoolean(Preferences.ALWAYS_EXPAND_ALL, false))
			expandAll();
	}
}
