/*
 * Shows one packing checklist of categories and their items in an expandable list and keeps it in
 * step with storage and the server. The list is loaded in place by dataHelper under the name kept
 * in preferences. Every edit goes through saveList, and the saved-listener then redraws the
 * adapter, recomputes the title and sets the static listSaved flag that onStop reads before
 * syncing. The label on the add button decides what the text box does: add a category, add items
 * to the tapped category, or find the next match. The static inMassChangeMode flag makes check
 * actions work on the selected flag instead of the checked flag. Dialogs go through showDialog by
 * id, are built in onCreateDialog, and are refreshed in onPrepareDialog before each showing.
 */
package com.solsazo.packinglist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.FileUtility;
import com.solsazo.common.ItemCompareIgnoreCase;
import com.solsazo.common.LongWaitingThread;
import com.solsazo.common.MovableExpandableListView;
import com.solsazo.common.OnFinishedListener;
import com.solsazo.common.OnListSavedListener;
import com.solsazo.common.OnListSyncedListener;
import com.solsazo.common.OnRunListener;
import com.solsazo.services.ContentResolverHelper;
import com.solsazo.services.ListContent;
import com.solsazo.services.OnAfterLoginListener;
import com.solsazo.services.ParameterHelper;
import com.solsazo.services.UriHelper;

import java.util.ArrayList;
import java.util.Collections;

public class PackingList extends AppCompatActivity
{
	/**
	 * List name used when preferences hold no selected file name, so on a first run the screen
	 * opens and creates the list named "packinglist".
	 */
	private static final String defaultFileName = "packinglist";
	/**
	 * Context-menu item ids. They count up from Menu.FIRST, and they only need to differ from each
	 * other because onContextItemSelected switches on them.
	 */
	private static final int EDIT = Menu.FIRST;
	private static final int DELETE = Menu.FIRST + 1;
	private static final int CHECKALL = Menu.FIRST + 2;
	private static final int UNCHECKALL = Menu.FIRST + 3;
	private static final int CHANGECATEGORY = Menu.FIRST + 4;
	private static final int NEWITEM = Menu.FIRST + 5;
	private static final int COPY = Menu.FIRST + 6;
	private static final int PASTE = Menu.FIRST + 7;
	/**
	 * Request code for the settings screen. It has the same value, 22, as CATEGORY_DETAIL_NEW, but
	 * one goes only to startActivityForResult and the other only to showDialog, so the two never
	 * meet in one switch.
	 */
	private static final int SETTINGS = 22;
	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog. The menu resource ids R.id.newList
	 * and R.id.renameList are also used as dialog ids there.
	 */
	private static final int CATEGORY_DETAIL = 20;
	private static final int ITEM_DETAIL = 21;
	private static final int CATEGORY_DETAIL_NEW = 22;
	private static final int ITEM_DETAIL_NEW = 23;
	/**
	 * Request code for the grouped view. When it returns, onActivityResult reloads the list from
	 * storage.
	 */
	private static final int ATTRIBUTE_ITEM_LIST = 24;
	private static final int MASS_CHANGE = 26;
	private static final int GENERATE_LIST = 27;
	/**
	 * Dialog id for the quantity editor that itemDetailHelper builds and prepares. It is the only
	 * public dialog id.
	 */
	public static final int EDIT_QUANTITY = 28;
	private static final int EDIT_LIST_DETAIL = 30;

	private ContentResolverHelper contentResolverHelper;
	/**
	 * Filled on the worker thread in downloadList and read in its finished callback. A choice in
	 * the pick dialog indexes straight into this list, so both must keep the same order.
	 */
	private ArrayList<ListContent> lists;
	private ItemDetailHelper itemDetailHelper;
	/**
	 * Request code for the attribute editor. The result it returns carries the edited attributes
	 * and their type.
	 */
	private static final int ATTRIBUTE_LIST = 29;
	protected ApplicationUtility applicationUtility;
	private PackingListApplication packingListApplication;
	private DataHelper dataHelper;
	/**
	 * The one checklist on screen. It is filled in place by dataHelper.loadList, reused for a new
	 * list or a generated list, and replaced by a new object only after a download.
	 */
	protected Checklist list;
	private CategoryItemAdapter ca;
	private MovableExpandableListView packingListView;
	/**
	 * Set by context-menu actions and child clicks. The item and category dialogs, paste and
	 * change-category all read it.
	 */
	private Category selectedCategory;
	private Item selectedItem;
	/**
	 * Stays -1 when nothing is picked, because onContextItemSelected resets both positions each
	 * time. A category action leaves the item position at -1, so a paste there appends and a new
	 * item gets -1.
	 */
	public int selectedCategoryPosition;
	public int selectedItemPosition;
	private EditText newEditText;
	protected Button addItemsButton;
	protected Button generateListButton;
	private Button addButton;
	private ImageButton closeButton;
	private LinearLayout sortLinearLayout;
	private ImageButton closeSortButton;
	protected LinearLayout quickEditLinearLayout;
	protected LinearLayout massChangeLinearLayout;
	protected Button massChangeButton;
	protected Button deleteButton;
	private RelativeLayout undoLinearLayout;
	private Button undoButton;
	protected ImageButton exitButton;
	/**
	 * Set by the Copy context action to the item itself, not to a copy. pasteItem clones it only
	 * at paste time, so edits made to the original before pasting show in the pasted item.
	 */
	private Item clipboard = null;
	/**
	 * Cursor for "Find Next": the group and child of the last match. The next search resumes after
	 * this position. A child of -1 means no match yet.
	 */
	private int findGroup = 0;
	private int findChild = -1;
	/**
	 * Read from the SHOW_EDITBOX preference in onCreate and again after settings return on older
	 * platforms. displayEditBox uses it to hide the text box outside of search.
	 */
	public static boolean showEditBox = true;
	/**
	 * Built in onCreate, but attached to the list view only by turnOnManualSort; turnOffManualSort
	 * removes it again, so drag and drop works only in manual sort mode.
	 */
	private MovableExpandableListView.DropListener dropListener;

	/**
	 * Shared between the worker and finished parts of the download and upload threads, which is
	 * why these are fields rather than locals.
	 */
	private String displayMessage = "";
	private boolean isSuccess = false;
	private FileUtility fileUtility;
	/**
	 * Name the list had before a rename. It is captured when the rename dialog is created and
	 * prepared, then passed to renameList because list.getName() changes only after the file
	 * rename succeeds.
	 */
	private String previousListName;
	/**
	 * English defaults, replaced from resources in onCreate. buttonClicked compares the button
	 * text with them, so the label shown on addButton is also the current mode of the text box.
	 */
	private String addCategory = "Add Category";
	private String addItem = "Add Item";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Created before super.onCreate so that the theme can be applied right after it and before
		// setContentView inflates the layout; a theme set after inflation would not style the
		// views.
		applicationUtility = new ApplicationUtility(this);

		super.onCreate(savedInstanceState);
		applicationUtility.setActivityTheme(this);
		setContentView(R.layout.main);

		applicationUtility.setBackground(this);

		dataHelper = new DataHelper(this);
		fileUtility = new FileUtility(this);
		contentResolverHelper = new ContentResolverHelper(this,PackingListApplication.CONTENT_URI, PackingListApplication.PROVIDER_NAME);
		packingListApplication = (PackingListApplication)PackingListApplication.getInstance();
		addCategory = applicationUtility.getText(R.string.labelAddCategory);
		addItem = applicationUtility.getText(R.string.labelAddItem);
		showEditBox = applicationUtility.getPreferences().getBoolean(Preferences.SHOW_EDITBOX, true);
		newEditText = findViewById(R.id.categoryEditText);
		if (applicationUtility.getPreferences().getBoolean(Preferences.CAP_WORDS, false))
		{
			newEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		}

		String selectedFileName = applicationUtility.getPreferences().getString(Preferences.SELECTED_FILE_NAME, defaultFileName);
		// list is still null for a new activity instance, so a Checklist is made under the
		// remembered name and loadList fills it in place.
		if (list == null)
		{
			list = new Checklist(selectedFileName);
		}
		dataHelper.loadList(list.getName(), list);

		itemDetailHelper = new ItemDetailHelper(this, dataHelper, list);

		updateTitle();
		// Most loops in this class walk list.getCategories() without a null test, so an empty list
		// is put in place before the adapter first reads it.
		if (list.getCategories() == null)
		{
			list.setCategories(new ArrayList<Category>());
		}
		ca = new CategoryItemAdapter(PackingList.this, list, dataHelper);

		packingListView = findViewById(R.id.myList);
		packingListView.setAdapter(ca);

		// When dataHelper reports a save, the adapter redraws, listSaved tells onStop that a sync
		// is due, and the title is rebuilt so the packed weight shown matches the new state.
		dataHelper.setOnListSavedListener(new OnListSavedListener()
		{
			@Override
			public void onListSaved()
			{
				ca.notifyDataSetChanged();
				PackingListApplication.listSaved = true;
				updateTitle();
				packingListApplication.displayUndoBar(ca, undoLinearLayout, false);
			}

		});

		packingListApplication.setOnListSyncedListener(new OnListSyncedListener()
		{
			@Override
			public void onListSynced(String listName)
			{
				// Only a sync of the list on screen triggers a reload. The names are compared
				// ignoring case, so "Beach" and "beach" count as the same list.
				if (listName.equalsIgnoreCase(list.getName()))
				{
					dataHelper.loadList(listName, list);
					ca.notifyDataSetChanged();
				}
			}

		});

		massChangeLinearLayout = findViewById(R.id.massChangeLinearLayout);
		quickEditLinearLayout = findViewById(R.id.quickEditLinearLayout);

		exitButton = findViewById(R.id.exitButton);
		exitButton.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Leaves mass-change mode: the mass bar is swapped for the quick-edit bar and the
				// flag is cleared. The redraw lets the adapter draw checks instead of selections
				// again.
				massChangeLinearLayout.setVisibility(View.GONE);
				quickEditLinearLayout.setVisibility(View.VISIBLE);
				PackingListApplication.inMassChangeMode = false;
				ca.notifyDataSetChanged();
			}

		});

		generateListButton = findViewById(R.id.generateListButton);
		generateListButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// hasCheckedItems shows its own alert when nothing is marked.
				// overwriteExistingList returns false in this class, so the name dialog
				// GENERATE_LIST always opens here.
				if (hasCheckedItems())
				{
					if (overwriteExistingList())
					{
						generateList(getDefaultName());
					}
					else
					{
						showDialog(GENERATE_LIST);
					}
				}
			}

		});

		massChangeButton = findViewById(R.id.massChangeButton);
		massChangeButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasCheckedItems())
				{
					showDialog(MASS_CHANGE);
				}
			}

		});

		deleteButton = findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasCheckedItems())
				{
					applicationUtility.showAlertDialog(R.string.labelMassChange, R.string.messageDeleteAllSelectedItems, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// Removes every selected item from each category after the user
							// confirms. Indexes run from the end so a removal never shifts an item
							// not yet visited: with [a*, b*, c] the loop sees c, then removes b at
							// 1, then removes a at 0.
							for (Category category : list.getCategories())
							{
								if (category.getItems() != null)
								{
									for (int i = category.getItems().size() - 1; i >= 0; i--)
									{
										Item item = category.getItems().get(i);
										if (item.isSelected())
										{
											category.getItems().remove(i);
										}
									}
								}
							}
							saveList();
						}

					});
				}
			}

		});

		addItemsButton = findViewById(R.id.addItemsButton);
		addItemsButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (hasCheckedItems())
				{
					addItemsToExistingList();
				}
			}

		});

		addButton = findViewById(R.id.addButton);
		addButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buttonClicked();
			}

		});

		closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ends search mode. The label goes back to Add Category and the text box to the
				// visibility the preference asks for.
				addButton.setText(addCategory);
				displayEditBox(showEditBox);
				closeButton.setVisibility(View.GONE);
			}

		});

		newEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Enter on key-down runs the same action as the add button. Returning false leaves
				// the event unconsumed, so the text box still gets the key.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					buttonClicked();
				}
				return false;
			}
		});

		sortLinearLayout = findViewById(R.id.sortLinearLayout);
		closeSortButton = findViewById(R.id.closeSortModeButton);
		closeSortButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				turnOffManualSort();
				// invalidateOptionsMenu exists only from Honeycomb on. It makes
				// onPrepareOptionsMenu run again so the Sort Manually check mark matches the
				// preference.
				if (ApplicationUtility.isAndroidHoneyCombAndAbove())
				{
					invalidateOptionsMenu();
				}
			}

		});

		registerForContextMenu(packingListView);

		packingListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id)
			{
				// Only records the tapped item for later dialogs. Returning false lets the default
				// child-click handling go on.
				selectedItem = list.getCategories().get(groupPosition).getItems().get(childPosition);
				return false;
			}

		});
		packingListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				// Makes the tapped category the target for Add Item and clears the target on all
				// others, matching by name ignoring case. Tapping a collapsed header sets the
				// target and the list expands it. Tapping an expanded target clears it and lets it
				// collapse. Tapping an expanded header that is not the target, for example after
				// Expand All, sets the target and returns true so it stays open.
				boolean processed = false;
				boolean anyAddItemAllowed = false;
				for (Category category : list.getCategories())
				{
					if (category.getName().equalsIgnoreCase(list.getCategories().get(groupPosition).getName()))
					{
						if (packingListView.isGroupExpanded(groupPosition))
						{
							if (category.isAddItemAllowed())
							{
								category.setAddItemAllowed(false);
							}
							else
							{
								category.setAddItemAllowed(true);
								ca.notifyDataSetChanged();
								processed = true;
							}
						}
						else
						{
							category.setAddItemAllowed(true);
						}
					}
					else
					{
						category.setAddItemAllowed(false);
					}
					if (category.isAddItemAllowed())
					{
						anyAddItemAllowed = true;
					}
				}
				// The button label follows the target: Add Item while any category is the target,
				// Add Category otherwise.
				if (anyAddItemAllowed)
				{
					addButton.setText(addItem);
				}
				else
				{
					addButton.setText(addCategory);
				}
				return processed;
			}

		});

		dropListener = new MovableExpandableListView.DropListener()
		{
			@Override
			public void drop(int from, int to)
			{
				// Flat row positions from the drag are turned into packed positions to learn
				// whether each end is a group or a child. A header row gives child -1, so an item
				// dropped on a header lands at index 0 of that category.
				long fromPos = packingListView.getExpandableListPosition(from);
				long toPos = packingListView.getExpandableListPosition(to);

				int fromType =  ExpandableListView.getPackedPositionType(fromPos);
				int toType = ExpandableListView.getPackedPositionType(toPos);
				int fromGroup =  ExpandableListView.getPackedPositionGroup(fromPos);
				int toGroup = ExpandableListView.getPackedPositionGroup(toPos);
				int fromChild =  ExpandableListView.getPackedPositionChild(fromPos);
				int toChild = ExpandableListView.getPackedPositionChild(toPos);

				// A drop below the last group, or on no group at all, changes nothing.
				if (toGroup >= list.getCategories().size() || toGroup < 0)
				{
					return;
				}
				Category toCategory = list.getCategories().get(toGroup);
				if (toCategory.getItems() == null)
				{
					toCategory.setItems(new ArrayList<Item>());
				}

				// drag and drop category
				if (fromType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
				{
			        // A category dropped on an item row is ignored; only a drop on another header
			        // moves a category.
			        if (toType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
			        {
			        	dragDropCategory(list.getCategories(), fromGroup, toGroup);
			        }
				}
				else // drag and drop item
				{
					if (fromGroup == toGroup)
					{
						dragDropItem(list.getCategories().get(fromGroup).getItems(), fromChild, toChild);
					}
					else
					{
			        	dragDropItem(fromGroup, toGroup, fromChild, toChild);
					}
				}
			}

			// Moves one element by shifting the ones between the two indexes one step, then
			// writing the moved element into the gap. With [A,B,C,D], old 0 and new 2: B and C
			// shift left to give [B,C,C,D], and A is written at 2 to give [B,C,A,D]. A target past
			// the end is clamped to the last index.
			private void dragDropCategory(ArrayList<Category> categories, int oldIndex, int newIndex)
			{
				if (newIndex >= categories.size())
				{
					newIndex = categories.size() - 1;
				}
				Category category = categories.get(oldIndex);
				if(oldIndex < newIndex)
				{
					for (int i = oldIndex; i <= newIndex - 1; i++)
					{
						categories.set(i, categories.get(i + 1));
					}
				}
				else if (oldIndex > newIndex)
				{    
					for (int i = oldIndex; i >= newIndex + 1; i--)
					{    
						categories.set(i, categories.get(i - 1));
					}    
				}    
				categories.set(newIndex,category);
				saveList();
			}

			private void dragDropItem(ArrayList<Item> items, int oldIndex, int newIndex)
			{    
				// Clamps the target into range, so a drop past the last item moves the item to the
				// end and a header drop (index -1) moves it to the front, then shifts like
				// dragDropCategory.
				if (newIndex >= items.size())
				{
					newIndex = items.size() - 1;
				}
				if (newIndex < 0)
				{
					newIndex = 0;
				}
				Item item = items.get(oldIndex);
				if(oldIndex < newIndex)
				{
					for (int i = oldIndex; i <= newIndex - 1; i++)
					{
						items.set(i, items.get(i + 1));
					}    
				}
				else if (oldIndex > newIndex)
				{
					for (int i = oldIndex; i >= newIndex + 1; i--)
					{
						items.set(i, items.get(i - 1));
					}
				} 
				items.set(newIndex, item);
				saveList();
			}

			// Moves an item into another category at the drop index, changing its category name to
			// match. The source and target are different lists, so adding first and removing
			// second does not disturb either index.
			private void dragDropItem(int fromGroup, int toGroup, int fromPosition, int toPosition)    
			{
				if (toPosition < 0)
				{
					toPosition = 0;
				}
				Item item = list.getCategories().get(fromGroup).getItems().get(fromPosition);
				item.setCategory(list.getCategories().get(toGroup).getName());
				list.getCategories().get(toGroup).getItems().add(toPosition, item);
				list.getCategories().get(fromGroup).getItems().remove(fromPosition);
				saveList();
			}
		};

		// Manual sort is kept in preferences, so it is turned back on at every start.
		if (applicationUtility.getPreferences().getBoolean(Preferences.MANUAL_SORT_MODE, false))
		{
			turnOnManualSort();
		}
		displayEditBox(showEditBox);
		undoLinearLayout =  findViewById(R.id.undoLinearLayout);
		undoButton =  findViewById(R.id.undoButton);
		undoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Undo takes the last entry of the adapter's checkedItems, unchecks it and drops
				// it, so repeated taps undo checks in reverse order. The menu actions that uncheck
				// everything set checkedItems to null, which leaves nothing to undo.
				if (ca.checkedItems != null && ca.checkedItems.size() > 0)
				{
					int lastIndex = ca.checkedItems.size() - 1;
					ca.checkedItems.get(lastIndex).setChecked(false);
					ca.checkedItems.remove(lastIndex);
					saveList();
				}
			}
		});
		packingListApplication.updateHidePackedItems(null, undoLinearLayout);

		if (savedInstanceState != null)
		{
			// Only the positions survive recreation. The objects are looked up again and each
			// index is bounds-checked against the freshly loaded list, so a list that has since
			// shrunk leaves the selection null instead of throwing.
			selectedCategoryPosition = savedInstanceState.getInt("selectedCategoryPosition");
			selectedItemPosition = savedInstanceState.getInt("selectedItemPosition");
			if (list != null && list.getCategories() != null && list.getCategories().size() > 0)
			{
				if (selectedCategoryPosition >= 0 && selectedCategoryPosition < list.getCategories().size())
				{
					selectedCategory = list.getCategories().get(selectedCategoryPosition);
				}
			}
			if (selectedCategory != null && selectedCategory.getItems() != null && selectedCategory.getItems().size() > 0)
			{
				if (selectedItemPosition >= 0 && selectedItemPosition < selectedCategory.getItems().size())
				{
					selectedItem = selectedCategory.getItems().get(selectedItemPosition);
				}
			}
			// Gives the restored selection back to itemDetailHelper so an item dialog that the
			// system shows again after recreation has its data.
			itemDetailHelper.setData(selectedCategory, selectedItem);
		}

		applicationUtility.hideSoftKeyboard(this);
		loadAds();
		applicationUtility.getOverflowMenu();

		// With this preference on, the screen jumps straight to the location-grouped view
		// (attribute type Attribute.ATTRIBUTE_LOCATION).
		if (applicationUtility.getPreferences().getBoolean(Preferences.LIST_GROUP_BY_LOCATION, false))
		{
			// group by location
			groupByAttribute(Attribute.ATTRIBUTE_LOCATION);
		}
		Intent intent = getIntent();
		// The "newList" extra opens the list header dialog at once, so a new list starts with its
		// details. A recreated screen does not open it again.
		if (savedInstanceState == null && intent != null && intent.getExtras() != null)
		{
			if (intent.getExtras().getBoolean("newList"))
			{
				showDialog(EDIT_LIST_DETAIL);
			}
		}
	}

	protected void loadAds()
	{
		applicationUtility.loadAds(this);
	}

	private void updateTitle()
	{
		// The subtitle is built as destination, then " <departure> - <return>" for whichever dates
		// exist, then the weight. The weight part already starts with two spaces and its
		// parentheses, so it appears as "   (<weight>)". Without a destination the subtitle starts
		// with a space. Below Ice Cream Sandwich only the weight is shown.
		boolean weightOption = applicationUtility.getPreferences().getBoolean(Preferences.WEIGHT_OPTION, true);
		boolean showOnlyActive = applicationUtility.getPreferences().getBoolean(Preferences.SHOW_ACTIVE_ONLY, false);

		String packedWeight = list.getPackedWeight(weightOption, showOnlyActive);
		boolean showWeight = applicationUtility.getPreferences().getBoolean(Preferences.SHOW_WEIGHT, true);
		String weight = "";
		// An empty packed-weight string means there is nothing to show, so the weight part stays
		// empty even when SHOW_WEIGHT is on.
		if (showWeight && !packedWeight.equalsIgnoreCase(""))
		{
			weight = "  (" + packedWeight + ")";
		}
		String subtitle = "";
		if (ApplicationUtility.isAndroidIceCreamAndAbove())
		{
			if (list.getDestination() != null && !list.getDestination().isEmpty())
			{
				subtitle = list.getDestination();
			}
			String travelDates = (list.getDepartureDate() != null ? DateTime.format(DateTime.DateTimeFormatType.ShortDate, list.getDepartureDate()) : "") +
					(list.getReturnDate() != null ? " - " + DateTime.format(DateTime.DateTimeFormatType.ShortDate, list.getReturnDate()) : "");
			if (!travelDates.isEmpty())
			{
				subtitle += " " + travelDates;
			}
			if (!weight.isEmpty())
			{
				subtitle += " " + weight;
			}
		}
		else
		{
			subtitle = weight;
		}
		packingListApplication.setDisplayTitleAndIcon(PackingList.this, list.getName(), subtitle, R.mipmap.packinglist, true);
	}

	private void saveList()
	{
		// Every change made on this screen ends here. The list's current name is the storage name,
		// so a rename must reach the file before this saves again.
		dataHelper.saveList(list.getName(), list);
	}

	// does not work if orientation change
	private void searchItem()
	{
		applicationUtility.hideSoftKeyboard(this);
		// Finds the next item whose name contains the typed text, ignoring case, going group by
		// group and item by item from the cursor. packedPosition stays 0 when nothing matches; a
		// packed child position is never 0 because the child type is packed into it. Example with
		// matches at (0,2) and (1,0): the first call finds (0,2), the second finds (1,0), the
		// third finds nothing and resets the cursor with a toast, and the fourth finds (0,2)
		// again.
		long packedPosition = 0;
		loop:
		for (int groupPosition = 0; groupPosition < list.getCategories().size(); groupPosition++)
		{
			// Groups before the last match are skipped. In the match's own group, children up to
			// and including it are skipped. At the start the child is -1 and nothing is skipped.
			if (groupPosition < findGroup)
			{
				continue;
			}
			if (list.getCategories().get(groupPosition).getItems() != null)
			{
				for (int childPosition = 0; childPosition < list.getCategories().get(groupPosition).getItems().size(); childPosition++)
				{
					if (groupPosition == findGroup && childPosition <= findChild)
					{
						continue;
					}
					if (list.getCategories().get(groupPosition).getItems().get(childPosition).getName().toLowerCase().contains(newEditText.getText().toString().toLowerCase()))
					{
						findGroup = groupPosition;
						findChild = childPosition;
						packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
						// The group is expanded before the flat position is asked for, because a
						// collapsed group has no flat position for its children.
						packingListView.expandGroup(groupPosition);
						int flatPos = packingListView.getFlatListPosition(packedPosition);
						packingListView.smoothScrollToPosition(flatPos);
						break loop;
					}
				}
			}
		}
		if (packedPosition == 0)
		{
			findGroup = 0;
			findChild = -1;
			applicationUtility.showToast(packingListView, applicationUtility.getText(R.string.labelSearch), applicationUtility.getText(R.string.messageNoMoreFound));
		}
	}

	// This method is called when the sending activity has finished, with the result it supplied.

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode)
		{
		// The grouped view was given a parceled copy of the list, so changes made there reach this
		// screen only through storage and are read back here.
		case ATTRIBUTE_ITEM_LIST:
			loadList();
			break;
		case SETTINGS:
			// restart activity
			if (applicationUtility.isAndroidHoneyCombAndAbove())
			{
				recreate();
			}
			else
			{
				ca.notifyDataSetChanged();
				showEditBox = applicationUtility.getPreferences().getBoolean(Preferences.SHOW_EDITBOX, true);
				displayEditBox(showEditBox);
				updateTitle();
			}
			break;
		case ATTRIBUTE_LIST:
			// The attribute editor returns the edited list and its type: Attribute.ATTRIBUTE_LOCATION
			// is locations, Attribute.ATTRIBUTE_LUGGAGE is luggage. They are kept in the application
			// and saved before the list is reloaded, so that items show the new values.
			if (resultCode == Activity.RESULT_OK)
			{
				Bundle bundle = intent.getExtras();
				ArrayList<Attribute> attributeList = bundle.getParcelableArrayList("attributes");
				int attributeType = bundle.getInt("attributeType");
				switch (attributeType)
				{
					case Attribute.ATTRIBUTE_LOCATION:
						// Only the two known types update the application's shared lists. An
						// unknown type is still saved with its own type number and followed by a
						// reload.
						PackingListApplication.setLocations(attributeList);
						break;
					case Attribute.ATTRIBUTE_LUGGAGE:
						PackingListApplication.setLuggages(attributeList);
						break;
				}
				dataHelper.saveAttribute(attributeList, attributeType);
				loadList();
			}
			break;
		}
	}

	@Override
	public void finish()
	{
		// The caller always gets RESULT_OK, whichever way the screen is left.
		setResult(RESULT_OK, null);
		super.finish();
	}

	/**
	 * Set by onRestart, which runs just before onStart when a stopped screen comes back. It limits
	 * the sync in onStart to fresh starts and is cleared right after.
	 */
	private boolean isRestarting = false;

	@Override
	protected void onStart()
	{
		if (!isRestarting)
		{
			// Pulls lists from the server only when no other activity of the app is counted as
			// started. The counter is read before startActivity counts this one.
			if (PackingListApplication.getActivityCounter() <= 0)
			{
				packingListApplication.syncLists(this, false, true, true, list.getName());
			}
		}
		isRestarting = false;
		PackingListApplication.startActivity();
		super.onStart();
		if (applicationUtility.getPreferences().getBoolean(Preferences.ALWAYS_EXPAND_ALL, false))
		{
			expandAll();
		}
	}

	@Override
	protected void onRestart()
	{
		isRestarting = true;
		super.onRestart();
		if (applicationUtility.getPreferences().getBoolean(Preferences.ALWAYS_EXPAND_ALL, false))
		{
			expandAll();
		}
	}

	@Override
	protected void onStop()
	{
		// The counter is lowered first so this screen no longer counts. An upload sync runs only
		// if a save happened since the last sync and no other activity is started; otherwise
		// listSaved stays set for a later stop.
		PackingListApplication.stopActivity();
		if (PackingListApplication.listSaved)
		{
			if (PackingListApplication.getActivityCounter() <= 0)
			{
				packingListApplication.syncLists(this, false, false, false, list.getName());
				PackingListApplication.listSaved = false;
			}
		}
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Any search or Add Item mode left from before ends when the screen comes back, because
		// the label is the mode.
		addButton.setText(addCategory);
	}

	private void buttonClicked()
	{
		// Chooses the action by the label now on addButton. A label that matches none of the three
		// does nothing.
		String text = addButton.getText().toString();
		if (text.equals(addCategory))
		{
			addNewCategory();
		}
		else if (text.equals(addItem))
		{
			addNewItem();
		}
		else if (text.equals(applicationUtility.getText(R.string.labelFindNext)))
		{
			searchItem();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only indexes are saved, not the objects; onCreate looks the objects up again after
		// reloading the list.
		outState.putInt("selectedCategoryPosition", selectedCategoryPosition);
		outState.putInt("selectedItemPosition", selectedItemPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed()
	{
		// Leaves mass-change mode and clears the remembered list name before leaving the screen.
		PackingListApplication.inMassChangeMode = false;
		applicationUtility.savePreferences(Preferences.SELECTED_FILE_NAME, "");
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == CATEGORY_DETAIL)
		{
			return getCategoryDetail(false);
		}
		if (id == CATEGORY_DETAIL_NEW)
		{
			return getCategoryDetail(true);
		}
		if (id == ITEM_DETAIL)
		{
			itemDetailHelper.setData(selectedCategory, selectedItem);
			return itemDetailHelper.getItemDetail(false);
		}
		if (id == ITEM_DETAIL_NEW)
		{
			// passing the position because selectedItem is null if adding new item
			itemDetailHelper.setData(selectedCategory, selectedItemPosition);
			return itemDetailHelper.getItemDetail(true);
		}
		if (id == R.id.newList)
		{
			return editListName(R.id.newList);
		}
		if (id == R.id.renameList)
		{
			// Captured here and again in onPrepareDialog, because onCreateDialog runs only on the
			// first showing.
			previousListName = list.getName();
			return editListName(R.id.renameList);
		}
		if (id == GENERATE_LIST)
		{
			return editListName(GENERATE_LIST);
		}
		if (id == MASS_CHANGE)
		{
			return massChange();
		}
		if (id == EDIT_QUANTITY)
		{
			return itemDetailHelper.createQuantityEditDialog();
		}
		if (id == EDIT_LIST_DETAIL)
		{
			return packingListApplication.editListHeader(this, applicationUtility, dataHelper, list);
		}
		return null;
    }

	private AlertDialog massChange()
	{
		// The dialog is built with empty controls. onPrepareDialog resets them and wires their
		// listeners before each showing, and this OK handler only reads them.
		final View view = LayoutInflater.from(this).inflate(R.layout.mass_change, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(applicationUtility.getText(R.string.labelMassChange));
		builder.setView(view);
		AlertDialog alert = builder.create();

		alert.setButton(AlertDialog.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				AlertDialog alert = (AlertDialog) dialog;
				final CheckBox cbQuantity = alert.findViewById(R.id.checkBoxQuantity);
				final CheckBox cbLocation = alert.findViewById(R.id.checkBoxLocation);
				final CheckBox cbLuggage = alert.findViewById(R.id.checkBoxLuggage);
				final CheckBox cbCategory = alert.findViewById(R.id.checkBoxCategory);
				final CheckBox cbActive = alert.findViewById(R.id.checkBoxActive);

				EditText quantityEditText = alert.findViewById(R.id.quantityEditText);
				Spinner locationSpinner = alert.findViewById(R.id.locationSpinner);
				Spinner luggageSpinner = alert.findViewById(R.id.luggageSpinner);
				Spinner categorySpinner = alert.findViewById(R.id.categorySpinner);
				RadioButton rbYes = alert.findViewById(R.id.radioButtonYes);

				// Quantity is parsed only when its box is ticked, with 1 as the fallback given to
				// parseInt.
				int quantity = 1;
				if (cbQuantity.isChecked())
				{
					quantity = applicationUtility.parseInt(applicationUtility.getText(R.string.labelQuantity), quantityEditText.getText().toString(), 1);
				}
					// Applies each ticked change to every selected item. Indexes run from the end
					// because a category change removes the item at i, and removing from the end
					// side leaves the lower, unvisited indexes unchanged.
					for (Category category : list.getCategories())
					{
						if (category.getItems() != null)
						{
						for (int i = category.getItems().size() - 1; i >= 0; i--)
						{
							Item item = category.getItems().get(i);
							if (item.isSelected())
							{
								if (cbQuantity.isChecked())
								{
									item.setQuantity(quantity);
								}
								if (cbCategory.isChecked())
								{
									category.getItems().remove(i);
									if (categorySpinner.getSelectedItemPosition() >= 0)
									{
										// Spinner positions index list.getCategories() directly
										// because onPrepareDialog built the spinner adapter on
										// that same list.
										Category targetCategory = PackingList.this.list.getCategories().get(categorySpinner.getSelectedItemPosition());
										item.setCategory(targetCategory.getName());
										if (targetCategory.getItems() == null)
										{
											targetCategory.setItems(new ArrayList<Item>());
										}
										targetCategory.getItems().add(item);
									}
								}
								if (cbLocation.isChecked())
								{
									Location location = null;
									if (locationSpinner.getSelectedItemPosition() >= 0)
									{
										// The location spinner shows
										// PackingListApplication.getLocations(false), so its
										// position indexes the same list. With no selection,
										// location becomes null and the item's location is
										// cleared. The luggage branch below works the same way.
										location = (Location)PackingListApplication.getLocations(false).get(locationSpinner.getSelectedItemPosition());
									}
									item.setLocation(location);
								}
								if (cbLuggage.isChecked())
								{
									Luggage luggage = null;
									if (luggageSpinner.getSelectedItemPosition() >= 0)
									{
										luggage = (Luggage)PackingListApplication.getLuggages(false).get(luggageSpinner.getSelectedItemPosition());
									}
									item.setLuggage(luggage);
								}
								if (cbActive.isChecked())
								{
									item.setActive(rbYes.isChecked());
								}
							}
						}
						}
					}
				// One save covers all the changes made to all items.
				saveList();
			}
		});

		alert.setButton(AlertDialog.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				/* User clicked Cancel */
			}
		});
		return alert;
	}

	private void addItemsToExistingList()
	{
		// Offers every stored list except the current one, compared ignoring case. The array has
		// room for one fewer name than there are files, and the index guard stops writes past its
		// end if no file has the current name.
		ArrayList<String> files = DataHelper.getFiles();
		int index = 0;
		CharSequence[] listNames = new CharSequence[files.size() - 1];

		for (int i = 0; i < files.size(); i++)
		{
			if (files.get(i).equalsIgnoreCase(list.getName()))
			{
				continue;
			}
			if (index < listNames.length)
			{
				listNames[index++] = files.get(i);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(applicationUtility.getText(R.string.labelPickList));
		builder.setSingleChoiceItems(listNames, -1, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String listName = listNames[which].toString();
					if (listName == list.getName())
					{
						return;
					}
					// Loads the chosen list into a new object so the list on screen stays
					// untouched.
					Checklist toList = new Checklist(listName);
					dataHelper.loadList(listName, toList);

					for (Category fromCategory : list.getCategories())
					{
						// Matches categories by name ignoring case. A missing category is created
						// only when the first selected item needs it, so categories with no
						// selected items are not added.
						Category toCategory = findCategory(fromCategory, toList.getCategories());
						if (fromCategory.getItems() != null)
						{
							for (Item item : fromCategory.getItems())
							{
								if (item.isSelected())
								{
									if (toCategory == null)
									{
										toCategory = new Category(fromCategory.getName());
										toList.getCategories().add(toCategory);
									}
									if (toCategory.getItems() == null)
									{
										toCategory.setItems(new ArrayList<Item>());
									}
									// An item already found in the target category is skipped. New
									// copies start unchecked and unselected and take the target
									// category's name.
									Item foundItem = toCategory.findItem(item);
									if (foundItem == null)
									{
										Item newItem = item.clone();
										newItem.setChecked(false);
										newItem.setSelected(false);
										newItem.setCategory(toCategory.getName());
										toCategory.getItems().add(newItem);
									}
								}
							}
						}
					}
					dataHelper.saveList(listName, toList);
					dialog.dismiss();
				}
			}
			);
			AlertDialog alert = builder.create();
			alert.show();
	}

    /**
     * Returns the first category whose name matches ignoring case, or null if none does.
     */
    public Category findCategory(Category category, ArrayList<Category> categories)
	{
		for (Category existingCategory : categories)
		{
			if (existingCategory.getName().equalsIgnoreCase(category.getName()))
			{
				return existingCategory;
			}
		}
		return null;
	}

	private Dialog getCategoryDetail(final boolean isNew)
	{
		final View view = LayoutInflater.from(this).inflate(R.layout.category_detail, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (isNew)
		{
			builder.setTitle(applicationUtility.getText(R.string.labelNewCategory));
		}
		else
		{
			builder.setTitle(applicationUtility.getText(R.string.labelEditCategory));
		}
		builder.setView(view);
		AlertDialog alert = builder.create();
		alert.setButton(AlertDialog.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				AlertDialog alert = (AlertDialog) dialog;

				EditText itemEditText = alert.findViewById(R.id.itemEditText);
				EditText noteEditText = alert.findViewById(R.id.noteEditText);

				// An empty name closes the dialog with no change. When editing, a null
				// selectedCategory also leaves everything as it was, so nothing is saved.
				if (!itemEditText.getText().toString().equals(""))
				{
					if (isNew)
					{
						Category category = new Category(itemEditText.getText().toString());
						category.setNote(noteEditText.getText().toString());
						list.getCategories().add(category);
					}
					else
					{
						if (selectedCategory == null)
						{
							return;
						}
						selectedCategory.setName(itemEditText.getText().toString());
						selectedCategory.setNote(noteEditText.getText().toString());
					}
					saveList();
				}
			}

		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				/* User clicked Cancel */
			}
		});
		return alert;
	}

	private AlertDialog editListName(final int id)
	{
		final View view = LayoutInflater.from(this).inflate(R.layout.simple_edit, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (id == R.id.newList)
		{
			builder.setTitle(R.string.labelNewList);
		}
		else if (id == R.id.renameList)
		{
			builder.setTitle(R.string.labelRenameList);
		}
		else if (id == GENERATE_LIST)
		{
			builder.setTitle(R.string.labelGenerateList);
		}
		builder.setView(view);
		AlertDialog alert = builder.create();

		alert.setButton(AlertDialog.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				AlertDialog alert = (AlertDialog) dialog;
				EditText nameEditText = alert.findViewById(R.id.simpleEditText);
				String newName = nameEditText.getText().toString();
				// A name that dataHelper.checkFileName rejects ends the handler before any mode
				// runs.
				if (!dataHelper.checkFileName(newName))
				{
					return;
				}
				if (id == R.id.newList)
				{
					// A new list reuses the current Checklist object. The categories and the header
					// are cleared, and it is saved and remembered under the new name.
					if (list == null)
					{
						list = new Checklist();
					}
					else
					{
						list.setId("");
					}
					if (list.getCategories() == null)
					{
						list.setCategories(new ArrayList<Category>());
					}
					else
					{
						list.getCategories().clear();
					}
					list.setName(nameEditText.getText().toString());
					// initList clears the id and header fields so the new list does not keep the
					// old one's server id, dates or destination.
					initList();
					saveList();
					applicationUtility.savePreferences(Preferences.SELECTED_FILE_NAME, list.getName());
				}
				else if (id == R.id.renameList)
				{
					renameList(previousListName, newName);
				}
				else if (id == GENERATE_LIST)
				{
					String userId = packingListApplication.getUserId_2();
					// Without the cloud add-on or a user id, the list is generated at once.
					// Otherwise the user is first asked whether to add it to auto-sync. The
					// auto-sync setting is a "|"-separated name list, so "Beach|Ski" plus "Camp"
					// becomes "Beach|Ski|Camp", and an empty setting becomes just "Camp".
					if (PackingListApplication.needPurchaseCloudConnector || userId == null || userId.equalsIgnoreCase(""))
					{
						generateList(newName);
					}
					else
					{
						applicationUtility.showAlertDialog(R.string.labelEnableAutoSyncForLists, R.string.messageAutoSyncNewList, R.string.labelYes, R.string.labelNo,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										String selectedLists = applicationUtility.getPreferences().getString(Preferences.SELECTED_LISTS_FOR_AUTOSYNC, "");
										if (!selectedLists.equalsIgnoreCase(""))
										{
											selectedLists += "|";
										}
										selectedLists += newName;
										applicationUtility.savePreferences(Preferences.SELECTED_LISTS_FOR_AUTOSYNC, selectedLists);
										generateList(newName);
									}
								},
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										generateList(newName);
									}
								}
						);
					}
				}
				addButton.setText(addCategory);
			}
		});

		alert.setButton(AlertDialog.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				/* User clicked Cancel */
			}
		});

		return alert;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before each showing of a managed dialog. It resets new-entry dialogs and fills edit
		// dialogs with the current selection.
		if (id == CATEGORY_DETAIL || id == CATEGORY_DETAIL_NEW)
		{
			AlertDialog alert = (AlertDialog) dialog;
			EditText itemEditText = alert.findViewById(R.id.itemEditText);

			if (applicationUtility.getPreferences().getBoolean(Preferences.CAP_WORDS, false))
			{
				itemEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			}
			EditText noteEditText = alert.findViewById(R.id.noteEditText);

			if (id == CATEGORY_DETAIL_NEW)
			{
				itemEditText.setText("");
				noteEditText.setText("");
			}
			else
			{
				// With no categories the edit fields keep whatever the last showing left in them.
				if (list.getCategories() == null || list.getCategories().size() <= 0)
				{
					return;
				}
				if (selectedCategory != null)
				{
					itemEditText.setText(selectedCategory.getName());
					noteEditText.setText(selectedCategory.getNote());
				}
			}
		}
		else if (id == ITEM_DETAIL)
		{
			itemDetailHelper.setData(selectedCategory, selectedItem);
			itemDetailHelper.prepareItemDetail(dialog, false);
		}
		else if (id == ITEM_DETAIL_NEW)
		{
			// passing the position because selectedItem is null if adding new item
			itemDetailHelper.setData(selectedCategory, selectedItemPosition);
			itemDetailHelper.prepareItemDetail(dialog, true);
		}
		else if (id == R.id.newList || id == GENERATE_LIST)
		{
			AlertDialog alert = (AlertDialog) dialog;
			EditText nameEditText = alert.findViewById(R.id.simpleEditText);
			// Prefilled with getDefaultName, which is empty in this class.
			nameEditText.setText(getDefaultName());
		}
		else if (id == R.id.renameList)
		{
			AlertDialog alert = (AlertDialog) dialog;
			EditText nameEditText = alert.findViewById(R.id.simpleEditText);
			nameEditText.setText(list.getName());
			previousListName = list.getName();
		}

		else if (id == MASS_CHANGE)
		{
			AlertDialog alert = (AlertDialog) dialog;
			final CheckBox cbQuantity = alert.findViewById(R.id.checkBoxQuantity);
			final CheckBox cbLocation = alert.findViewById(R.id.checkBoxLocation);
			final CheckBox cbLuggage = alert.findViewById(R.id.checkBoxLuggage);
			final CheckBox cbCategory = alert.findViewById(R.id.checkBoxCategory);
			final CheckBox cbActive = alert.findViewById(R.id.checkBoxActive);

			EditText quantityEditText = alert.findViewById(R.id.quantityEditText);
			Spinner locationSpinner = alert.findViewById(R.id.locationSpinner);
			Spinner luggageSpinner = alert.findViewById(R.id.luggageSpinner);
			Spinner categorySpinner = alert.findViewById(R.id.categorySpinner);
			RadioButton rbYes = alert.findViewById(R.id.radioButtonYes);
			RadioButton rbNo = alert.findViewById(R.id.radioButtonNo);

			// Quantity, category and active are reset here. The location and luggage boxes are
			// unticked inside setAttributeSpinnerAdapter.
			cbQuantity.setChecked(false);
			cbCategory.setChecked(false);
			cbActive.setChecked(false);

			quantityEditText.setText("");
			locationSpinner.setSelected(false);
			luggageSpinner.setSelected(false);
			rbYes.setChecked(false);
			rbNo.setChecked(false);

			setTextWatcher(cbQuantity, quantityEditText);
			setAttributeSpinnerAdapter(PackingListApplication.getLocations(false), locationSpinner, cbLocation);
			setAttributeSpinnerAdapter(PackingListApplication.getLuggages(false), luggageSpinner, cbLuggage);

			ArrayAdapter<Category> dataAdapter = new ArrayAdapter<>(PackingList.this, android.R.layout.simple_spinner_item, list.getCategories());
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(dataAdapter);
			// Picking position 0 does not tick the box. A spinner also selects position 0 by
			// itself once its adapter is set, so the box is not ticked just by the dialog opening;
			// choosing the first category needs the box ticked by hand.
			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
				{
					if (i > 0)
					{
						cbCategory.setChecked(true);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView)
				{
					cbCategory.setChecked(false);
				}

			});
			// Each radio button ticks the Active box and clears the other button by hand, so
			// exactly one answer is shown once either is tapped.
			rbYes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					cbActive.setChecked(true);
					rbNo.setChecked(false);
				}
			});
			rbNo.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					cbActive.setChecked(true);
					rbYes.setChecked(false);
				}

			});
		}
		else if (id == EDIT_QUANTITY)
		{
			itemDetailHelper.prepareQuantityEditDialog(dialog);
		}
		else if (id == EDIT_LIST_DETAIL)
		{
			packingListApplication.prepareListDetailDialog(dialog, list);
		}
	}

	/**
	 * Binds the attribute list to the spinner and unticks its box. Picking a later entry ticks the
	 * box; position 0, which the spinner selects on its own, does not.
	 */
	private void setAttributeSpinnerAdapter(ArrayList<Attribute> attributes, final Spinner spinner, final CheckBox checkBox)
	{
		ArrayAdapter<Attribute> dataAdapter = new ArrayAdapter<>(PackingList.this, android.R.layout.simple_spinner_item, attributes);
		checkBox.setChecked(false);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				if (i > 0)
				{
					checkBox.setChecked(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
				checkBox.setChecked(false);
			}

		});

	}

	/**
	 * Ticks the quantity box as soon as non-blank text is typed. Clearing the text later does not
	 * untick it.
	 */
	private void setTextWatcher(final CheckBox cbQuantity, EditText quantityEditText)
	{
		quantityEditText.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				if (!s.toString().trim().equalsIgnoreCase(""))
				{
					cbQuantity.setChecked(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.packinglist_options, menu);
		// When the cloud add-on must be bought, the sync submenu is emptied, so tapping Sync
		// reaches onOptionsItemSelected and shows the purchase prompt.
		if (PackingListApplication.needPurchaseCloudConnector)
		{
			menu.findItem(R.id.syncLists).getSubMenu().clear();
		}
		MenuItem item = menu.findItem(R.id.groupby);
		if (applicationUtility.isLightTheme())
		{
			item.setIcon(R.drawable.ic_sort_24dp_dark);
		}
		else
		{
			item.setIcon(R.drawable.ic_sort_24dp);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.hidePackedItems);
		packingListApplication.updateHidePackedItems(item, null);
		MenuItem weatherItem = menu.findItem(R.id.checkWeather0);
		// The weather shortcut appears only when needPurchaseNoAds is false and the list has a
		// destination.
		if (!PackingListApplication.needPurchaseNoAds && (list.getDestination() != null && !list.getDestination().equalsIgnoreCase("")))
		{
			weatherItem.setVisible(true);
		}
		else
		{
			weatherItem.setVisible(false);
		}
		menu.findItem(R.id.sortManually).setChecked(applicationUtility.getPreferences().getBoolean(Preferences.MANUAL_SORT_MODE, false));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.myLists)
		{
			onBackPressed();
		}
		else if (item.getItemId() == R.id.hidePackedItems)
		{
			// Toggles HIDE_CHECKED_ITEMS, then redraws and refreshes the menu item and the undo
			// bar.
			packingListApplication.displayUndoBar(ca, undoLinearLayout,true);
			applicationUtility.savePreferences(Preferences.HIDE_CHECKED_ITEMS, !applicationUtility.getPreferences().getBoolean(Preferences.HIDE_CHECKED_ITEMS, false));
			ca.notifyDataSetChanged();
			packingListApplication.updateHidePackedItems(item, undoLinearLayout);
		}
		else if (item.getItemId() == R.id.newList)
		{
			showDialog(R.id.newList);
		}
		else if (item.getItemId() == R.id.renameList)
		{
			showDialog(R.id.renameList);
		}
		else if (item.getItemId() == R.id.groupByLocation)
		{
			groupByAttribute(Attribute.ATTRIBUTE_LOCATION);
		}
		else if (item.getItemId() == R.id.groupByLuggage)
		{
			groupByAttribute(Attribute.ATTRIBUTE_LUGGAGE);
		}
		else if (item.getItemId() == R.id.massChangeMode)
		{
			quickEditLinearLayout.setVisibility(View.GONE);
			massChangeLinearLayout.setVisibility(View.VISIBLE);
			// The flag is set before checkAll, so checkAll clears selections rather than check
			// marks and mass-change mode starts with nothing selected.
			PackingListApplication.inMassChangeMode = true;
			PackingList.this.checkAll(list.getCategories(), false);
		}
		else if (item.getItemId() == R.id.syncLists)
		{
			if (PackingListApplication.needPurchaseCloudConnector)
			{
				promptForPurchase();
			}
		}
		else if (item.getItemId() == R.id.login)
		{
			packingListApplication.login(this);
		}
		else if (item.getItemId() == R.id.uploadList)
		{
			packingListApplication.checkForLogin(PackingList.this,
				new OnAfterLoginListener()
				{
					@Override
					public void onAfterLogin()
					{
						uploadList();
					}
				}
			);
		}
		else if (item.getItemId() == R.id.downloadList)
		{
			packingListApplication.checkForLogin(PackingList.this,
				new OnAfterLoginListener()
				{
					@Override
					public void onAfterLogin()
					{
						downloadList();
					}
				}
			);
		}
		else if (item.getItemId() == R.id.chooseListsForAutoSync)
		{
			if (applicationUtility.getVersionCode("com.solsazo.packinglistcloudconnector") < 2)
			{
				applicationUtility.showAlertDialog("This feature requires Packing List Cloud Connector 1.0.1+. Please update the Cloud Connector.");
			}
			else
			{
				packingListApplication.checkForLogin(PackingList.this,
					new OnAfterLoginListener()
					{
						@Override
						public void onAfterLogin()
						{
							packingListApplication.chooseListsFor(PackingList.this, Preferences.SELECTED_LISTS_FOR_AUTOSYNC, R.string.labelEnableAutoSyncForLists);
						}
					}
				);
			}
		}
		else if (item.getItemId() == R.id.uncheckAll)
		{
			// In mass-change mode selections clear at once with no confirmation. In normal mode
			// the user confirms first. Both paths drop the undo history.
			if (PackingListApplication.inMassChangeMode)
			{
				for (Category category : list.getCategories())
				{
					category.setSelected(false);
				}
				ca.checkedItems = null;
				saveList();
			}
			else
			{
				applicationUtility.showConfirmationDialog(applicationUtility.getText(R.string.labelUncheckAll),
					applicationUtility.getText(R.string.messageUncheckAllItems),
					ApplicationUtility.DialogButtonType.YesNo, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							for (Category category : list.getCategories())
							{
								category.setChecked(false);
							}
							ca.checkedItems = null;
							saveList();
						}
					}
				);
			}
		}
		else if (item.getItemId() == R.id.checkAll)
		{
			if (PackingListApplication.inMassChangeMode)
			{
				for (Category category : list.getCategories())
				{
					category.setSelected(true);
				}
				saveList();
			}
			else
			{
				applicationUtility.showConfirmationDialog(applicationUtility.getText(R.string.labelCheckAll),
					applicationUtility.getText(R.string.messageCheckAllItems),
					ApplicationUtility.DialogButtonType.YesNo, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							for (Category category : list.getCategories())
							{
								category.setChecked(true);
							}
							saveList();
						}
					}
				);
			}
		}
		else if (item.getItemId() == R.id.invertAll)
		{
			for (Category category : list.getCategories())
			{
				if (category.getItems() != null && category.getItems().size() > 0)
				{
					for (Item listItem : category.getItems())
					{
						// Flips selection in mass-change mode and check marks otherwise, item by
						// item.
						if (PackingListApplication.inMassChangeMode)
						{
							listItem.setSelected(!listItem.isSelected());
						}
						else
						{
							listItem.setChecked(!listItem.isChecked());
						}
					}
				}
			}
			saveList();
		}
		else if (item.getItemId() == R.id.sortList)
		{
			if (list.getCategories() != null && list.getCategories().size() > 0)
			{
				// Items are sorted inside each category and the categories are sorted too, both
				// with the same case-ignoring comparator.
				ItemCompareIgnoreCase icic = new ItemCompareIgnoreCase();
				for (Category category : list.getCategories())
				{
					if (category.getItems() != null && category.getItems().size() > 0)
					{
						Collections.sort(category.getItems(), icic);
					}
				}
				Collections.sort(list.getCategories(), icic);
				saveList();
			}
		}
		else if (item.getItemId() == R.id.sortByPacked)
		{
			if (list.getCategories() != null && list.getCategories().size() > 0)
			{
				for (Category category : list.getCategories())
				{
					if (category.getItems() != null && category.getItems().size() > 0)
					{
						Collections.sort(category.getItems(), new ItemCompareByPacked());
					}
				}
			}
			saveList();
		}
		else if (item.getItemId() == R.id.sortManually)
		{
			// The menu check mark shows the current state, so a checked item means turn manual
			// sort off; the mark is flipped after the change.
			if (item.isChecked())
			{
				turnOffManualSort();
			}
			else
			{
				turnOnManualSort();
			}
			item.setChecked(!item.isChecked());
		}
		else if (item.getItemId() == R.id.sendList)
		{
			dataHelper.sendList(list);
		}
		else if (item.getItemId() == R.id.expandAll)
		{
			expandAll();
		}
		else if (item.getItemId() == R.id.collapseAll)
		{
			for (int i = 0; i < ca.getGroupCount(); i++)
			{
				packingListView.collapseGroup(i);
			}
		}
		else if (item.getItemId() == R.id.newCategory)
		{
			showDialog(CATEGORY_DETAIL_NEW);
		}
		else if (item.getItemId() == R.id.settings)
		{
			startActivityForResult(new Intent(this, Preferences.class), SETTINGS);
		}
		else if (item.getItemId() == R.id.editLocation)
		{
			editAttribute(Attribute.ATTRIBUTE_LOCATION, PackingListApplication.getLocations(false));
		}
		else if (item.getItemId() == R.id.editLuggage)
		{
			editAttribute(Attribute.ATTRIBUTE_LUGGAGE, PackingListApplication.getLuggages(false));
		}
		else if (item.getItemId() == R.id.help)
		{
			applicationUtility.showHTMLView(R.raw.help);
		}
		else if (item.getItemId() == R.id.releaseNotes)
		{
			applicationUtility.showHTMLView(R.raw.releasenotes);
		}
		else if (item.getItemId() == R.id.about)
		{
			applicationUtility.showAbout();
		}
		else if (item.getItemId() == R.id.search)
		{
			showSearchPanel();
		}
		else if (item.getItemId() == R.id.checkWeather || item.getItemId() == R.id.checkWeather0)
		{
			if (PackingListApplication.needPurchaseNoAds)
			{
				promptForPurchase();
			}
			else
			{
				packingListApplication.checkWeather(applicationUtility, list.getDestination());
			}
		}
		else if (item.getItemId() == R.id.checkFlight)
		{
			if (PackingListApplication.needPurchaseNoAds)
			{
				promptForPurchase();
			}
			else
			{
				packingListApplication.checkFlight(applicationUtility, list.getFlightInfo());
			}
		}
		else if (item.getItemId() == R.id.editListDetail)
		{
			showDialog(EDIT_LIST_DETAIL);
		}
		return true;
	}

	private void editAttribute(int attribute, ArrayList<Attribute> attributes)
	{
		// The attributes travel as a parcelable list; the editor's result comes back through
		// ATTRIBUTE_LIST in onActivityResult.
		Intent i = new Intent(this, AttributeList.class);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("attributes", attributes);
		i.putExtras(bundle);
		i.putExtra("attributeType", attribute);
		startActivityForResult(i,ATTRIBUTE_LIST);
	}

	protected void promptForPurchase()
	{
		applicationUtility.showHTMLView(R.raw.purchaseprompt);
	}

	private void expandAll()
	{
		// Expands by adapter group count, so only groups the adapter reports are opened.
		for (int i = 0; i < ca.getGroupCount(); i++)
		{
			packingListView.expandGroup(i);
		}
	}

	private void turnOnManualSort()
	{

		// Hides both edit bars and leaves mass-change mode, so the sort bar is the only bar shown
		// while dragging.
		quickEditLinearLayout.setVisibility(View.GONE);
		massChangeLinearLayout.setVisibility(View.GONE);

		sortLinearLayout.setVisibility(View.VISIBLE);
		PackingListApplication.inMassChangeMode = false;

		applicationUtility.savePreferences(Preferences.MANUAL_SORT_MODE, true);
		packingListView.setDropListener(dropListener);
		ca.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			showSearchPanel();
		}
		return super.onKeyUp(keyCode, event);
	}

	private void showSearchPanel()
	{
		// Each new search starts from the top: the cursor is reset before the label changes to
		// Find Next. The text box is shown even when the preference hides it.
		findGroup = 0;
		findChild = -1;
		addButton.setText(applicationUtility.getText(R.string.labelFindNext));
		displayEditBox(true);
		closeButton.setVisibility(View.VISIBLE);
		newEditText.requestFocus();
		applicationUtility.showSoftKeyboard(this);
	}

	private void downloadList()
	{
		final ProgressDialog dialog = ProgressDialog.show(this, "", applicationUtility.getText(R.string.messageGetListsFromServer), true);
		final String userId = packingListApplication.getUserId_2();
		final String password = packingListApplication.getPassword();
		LongWaitingThread thread = new LongWaitingThread(
			new OnRunListener()
			{
				@Override
				public void OnRun()
				{
					// Runs on the worker thread; the finished part below handles the dialog and
					// the result.
					lists = contentResolverHelper.getListsName(userId, password, PackingListApplication.LIST_TYPE, "");
				}
			},
			new OnFinishedListener()
			{
				@Override
				public void OnFinished()
				{
					if (dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
					if (lists != null)
					{
						CharSequence[] listNames = new CharSequence[lists.size()];
						int index = 0;
						for (ListContent list : lists)
						{
							String listName = list.getListName();
							// Lists made by another user are shown as "<name> by <creator>". The
							// label array is built in the same order as lists, so a chosen index
							// fits both.
							if (list.getCreatedBy() != null && !list.getCreatedBy().equalsIgnoreCase(userId))
							{
								listName += " by " + list.getCreatedBy();
							}
							listNames[index++] = listName;
						}
						applicationUtility.showListDialog(applicationUtility.getText(R.string.titlePickListToDownload), listNames,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int item)
								{
									downloadList(userId, password, lists.get(item));
								}
							}
						);
					}
				}
			}
		);
		thread.start();
	}

	private void downloadList(final String userId, final String password, final ListContent selectedList)
	{
		final ProgressDialog dialog = ProgressDialog.show(this, "", applicationUtility.getText(R.string.messageDownloadListFromServer), true);
		final ParameterHelper parameterHelper = new ParameterHelper();
		isSuccess = false;
		LongWaitingThread thread = new LongWaitingThread(
			new OnRunListener()
			{
				@Override
				public void OnRun()
				{
					// The worker fills parameterHelper with the file position, file name, server
					// list name, content and any message; the finished part reads them back.
					parameterHelper.pos = dataHelper.findFileNameIgnoreCase(selectedList.getListName());
					isSuccess = contentResolverHelper.downloadList(userId, password, selectedList, parameterHelper);
				}
			},
			new OnFinishedListener()
			{
				@Override
				public void OnFinished()
				{
					if (dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
					if (isSuccess)
					{
						// If the server name differs from the local file name and the user owns
						// the list, the old local file is deleted so the list is not kept under
						// two names.
						if (!parameterHelper.listName.equalsIgnoreCase("") && !parameterHelper.listName.equalsIgnoreCase(parameterHelper.fileName))
						{
							if (userId.equalsIgnoreCase(selectedList.getCreatedBy()))
							{
								fileUtility.deleteXmlFile(DataHelper.FULLPATH, parameterHelper.listName);
							}
						}
						// The last argument is true when someone else created the list. On success
						// a new Checklist takes the downloaded file name and is loaded, and that
						// name is remembered.
						if (dataHelper.setContentFromSyncing(parameterHelper.fileName, selectedList.getListID(), parameterHelper.listContent, list, !userId.equalsIgnoreCase(selectedList.getCreatedBy())))
						{
							list = new Checklist();
							list.setName(parameterHelper.fileName);
							loadList();
							applicationUtility.savePreferences(Preferences.SELECTED_FILE_NAME, parameterHelper.fileName);
							displayMessage = applicationUtility.getText(R.string.messageListIsDownloaded);
						}
						else
						{
							displayMessage = applicationUtility.getText(R.string.messageListIsDownloadedButFailedToSave);
						}
					}
					else
					{
						displayMessage = applicationUtility.getText(R.string.messageFailToDownloadList) + parameterHelper.displayMessage;
					}
					if (displayMessage != null && !displayMessage.equalsIgnoreCase(""))
					{
						applicationUtility.showAlertDialog(displayMessage);
					}
				}
			}
		);
		thread.start();
	}

	private void uploadList()
	{
		final ProgressDialog dialog = ProgressDialog.show(this, "", applicationUtility.getText(R.string.messageUploadListToServer), true);

		final ParameterHelper parameterHelper = new ParameterHelper();
		LongWaitingThread thread = new LongWaitingThread(
			new OnRunListener()
			{
				@Override
				public void OnRun()
				{
					// The id, name and stored content are sent; on success the server id is
					// written back into the list.
					parameterHelper.listId = list.getId();
					parameterHelper.listName = list.getName();
					parameterHelper.listContent = dataHelper.getContentForSyncing(DataHelper.FULLPATH, list.getName());
					isSuccess = contentResolverHelper.syncList(packingListApplication.getUserId_2(), packingListApplication
							.getPassword(), PackingListApplication.LIST_TYPE,
						parameterHelper);

					if (isSuccess)
					{
						list.setId(parameterHelper.listId);
					}
				}
			},
			new OnFinishedListener()
			{
				@Override
				public void OnFinished()
				{
					if (parameterHelper.displayMessage != null && !parameterHelper.displayMessage.equalsIgnoreCase(""))
					{
						applicationUtility.showAlertDialog(parameterHelper.displayMessage);
					}
					if (isSuccess)
					{
						// After a successful upload the cached server entry is read. If its name
						// differs from the local one, the old file is deleted and the list takes
						// the server name before reloading.
						ListContent listContent = contentResolverHelper.getListFromLocalDB(list.getId());
						if (listContent != null)
						{
							if (!parameterHelper.listName.equalsIgnoreCase("") && !parameterHelper.listName.equalsIgnoreCase(listContent.getListName()))
							{
								fileUtility.deleteXmlFile(DataHelper.FULLPATH, parameterHelper.listName);
							}
							list.setName(listContent.getListName());
							if (dataHelper.setContentFromSyncing(list.getName(), list.getId(), listContent.getListContent(), list, !packingListApplication
									.getUserId_2().equalsIgnoreCase(listContent.getCreatedBy())))
							{
								loadList();
							}
						}
					}
					if (dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
				}
			});
		thread.start();
	}

	protected void checkAll(ArrayList<Category> categories, boolean checked)
	{
		// Works on selections in mass-change mode and on check marks otherwise. It only redraws
		// and does not save.
		if (categories != null && categories.size() > 0)
		{
			for (Category category : categories)
			{
				if (PackingListApplication.inMassChangeMode)
				{
					category.setSelected(checked);
				}
				else
				{
					category.setChecked(checked);
				}
			}
		}
		ca.notifyDataSetChanged();
	}

	/**
	 * Opens the grouped view (Attribute.ATTRIBUTE_LOCATION is location, Attribute.ATTRIBUTE_LUGGAGE
	 * is luggage) with the whole list. On return the list is reloaded from storage.
	 */
	private void groupByAttribute(int attribute)
	{
		// Leaves mass-change mode and hides its bar first, so the screen is in normal mode when
		// the grouped view returns.
		PackingListApplication.inMassChangeMode = false;
		massChangeLinearLayout.setVisibility(View.GONE);
		Intent i = new Intent(this, AttributeItemList.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("checklist", list);
		i.putExtras(bundle);
		i.putExtra("listname", list.getName());
		i.putExtra("attributeType", attribute);
		startActivityForResult(i,ATTRIBUTE_ITEM_LIST);
	}

	private boolean hasCheckedItems()
	{
		// Stops at the first item found, reading the selected flag in mass-change mode and the
		// checked flag otherwise. When none is found it shows the alert itself, so callers only
		// need to return.
		boolean hasCheckedItems = false;
		for (Category category : list.getCategories())
		{
			if (category.getItems() != null)
			{
				for (Item item : category.getItems())
				{
					if (PackingListApplication.inMassChangeMode)
					{
						hasCheckedItems = item.isSelected();
					}
					else
					{
						hasCheckedItems = item.isChecked();
					}
					if (hasCheckedItems)
					{
						break;
					}
				}
			}
			if (hasCheckedItems)
			{
				break;
			}
		}
		if (!hasCheckedItems)
		{
			applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageHaveNotSelectItem));
		}
		return hasCheckedItems;
	}

	private void loadList()
	{
		// Reloads in place, points the adapter at the list, and remembers the name as the list to
		// open next time.
		dataHelper.loadList(list.getName(), list);
		ca.setList(list);
		ca.notifyDataSetChanged();
		packingListApplication.updateHidePackedItems(null, undoLinearLayout);
		updateTitle();
		applicationUtility.savePreferences(Preferences.SELECTED_FILE_NAME, list.getName());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, EDIT, 0, applicationUtility.getText(R.string.labelEdit));
		menu.add(0, DELETE, 0, applicationUtility.getText(R.string.labelDelete));

		ExpandableListView.ExpandableListContextMenuInfo info;
		int type;

		info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		type = ExpandableListView.getPackedPositionType(info.packedPosition);
		// Header rows get paste, new item and check or uncheck all; item rows get copy, paste, new
		// item and change category. Edit and Delete come first for both.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			menu.setHeaderTitle(applicationUtility.getText(R.string.titleSelectedCategory));
			if (clipboard != null)
			{
				menu.add(0, PASTE, 0, applicationUtility.getText(R.string.labelPaste));
			}
			menu.add(0, NEWITEM, 0, applicationUtility.getText(R.string.labelNewItem));
			menu.add(0, CHECKALL, 0, applicationUtility.getText(R.string.labelCheckAll));
			menu.add(0, UNCHECKALL, 0, applicationUtility.getText(R.string.labelUncheckAll));
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			menu.setHeaderTitle(applicationUtility.getText(R.string.titleSelectedItem));
			menu.add(0, COPY, 0, applicationUtility.getText(R.string.labelCopy));
			if (clipboard != null)
			{
				menu.add(0, PASTE, 0, applicationUtility.getText(R.string.labelPaste));
			}
			menu.add(0, NEWITEM, 0, applicationUtility.getText(R.string.labelNewItem));
			menu.add(0, CHANGECATEGORY, 0, applicationUtility.getText(R.string.labelChangeCategory));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		int groupPos = -1, childPos = -1, type;

		// Reset on every context action, so an item position from an earlier action never carries
		// over to a category action.
		selectedCategoryPosition = -1;
		selectedItemPosition = -1;

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

		type = ExpandableListView.getPackedPositionType(info.packedPosition);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			if (groupPos >= 0)
			{
				selectedCategoryPosition = groupPos;
				selectedCategory = list.getCategories().get(selectedCategoryPosition);
				final int groupPosition = groupPos;

				switch (item.getItemId())
				{
				case EDIT:
					showDialog(CATEGORY_DETAIL);
					return true;
				case DELETE:
					applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelCategory), selectedCategory.getName(), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// The removal uses the index captured when the menu opened.
							list.getCategories().remove(groupPosition);

							saveList();
						}

					});
					return true;
				case CHECKALL:
					checkItems(true);
					return true;
				case UNCHECKALL:
					checkItems(false);
					return true;
				case PASTE:
					pasteItem();
					return true;
				}
			}
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

			if (childPos >= 0)
			{
				selectedCategoryPosition = groupPos;
				selectedItemPosition = childPos;
				selectedCategory = list.getCategories().get(groupPos);
				selectedItem = selectedCategory.getItems().get(selectedItemPosition);

				final int childPosition = childPos;

				switch (item.getItemId())
				{
				case EDIT:
					showDialog(ITEM_DETAIL);
					return true;
				case DELETE:
					applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelItem), selectedItem.getName(), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							selectedCategory.getItems().remove(childPosition);
							saveList();
						}

					});
					return true;
				case CHANGECATEGORY:
					// Lists every category except the item's own, so the array holds one fewer
					// name than there are categories.
					CharSequence[] categoryNames = new CharSequence[list.getCategories().size() - 1];
					int index = 0;
					for (int i = 0; i < list.getCategories().size(); i++)
					{
						if (i != groupPos)
						{
							categoryNames[index++] = list.getCategories().get(i).getName();
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(applicationUtility.getText(R.string.titlePickCategory));
					builder.setSingleChoiceItems(categoryNames, -1, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Category targetCategory = findCategory(categoryNames, which);
							if (targetCategory != null)
							{
								if (targetCategory.getItems() == null)
								{
									targetCategory.setItems(new ArrayList<Item>());
								}
								selectedCategory.getItems().remove(selectedItem);
								selectedItem.setCategory(targetCategory.getName());
								targetCategory.getItems().add(selectedItem);
								saveList();
								dialog.dismiss();
							}
						}

						// Maps the chosen name back to a category through the first
						// case-insensitive match.
						private Category findCategory(CharSequence[] categoryNames, int item)
						{
							for (Category category : list.getCategories())
							{
								if (category.getName().equalsIgnoreCase(categoryNames[item].toString()))
								{
									return category;
								}
							}
							return null;
						}

					});
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				case COPY:
					clipboard = selectedItem;
					return true;
				case PASTE:
					pasteItem();
					return true;
				}
			}
		}
		// New Item is handled after both branches because both menus offer it; for a header the
		// item position is -1.
		if (item.getItemId() == NEWITEM)
		{
			showDialog(ITEM_DETAIL_NEW);
		}
		return true;
	}

	private void pasteItem()
	{
		if (clipboard != null && selectedCategory != null)
		{
			if (selectedCategory.getItems() == null)
			{
				selectedCategory.setItems(new ArrayList<Item>());
			}
			Item item = clipboard.clone();
			// Appends "1" until the name is unique in the target category: with "Socks" and
			// "Socks1" present, a pasted "Socks" becomes "Socks11".
			while (itemDetailHelper.checkForDuplicateItem(selectedCategory, item, false))
			{
				item.setName(item.getName() + "1");
			}
			item.setCategory(selectedCategory.getName());
			// Inserted right after the item the menu was opened on, or at the end when the menu
			// was opened on a header.
			if (selectedItemPosition >= 0)
			{
				selectedCategory.getItems().add(selectedItemPosition + 1, item);
			}
			else
			{
				selectedCategory.getItems().add(item);
			}
			saveList();
		}
	}

	private void checkItems(boolean checked)
	{
		if (selectedCategory != null)
		{
			// In mass-change mode only the selection changes and the list is redrawn without
			// saving; check marks are saved.
			if (PackingListApplication.inMassChangeMode)
			{
				selectedCategory.setSelected(checked);
				ca.notifyDataSetChanged();
			}
			else
			{
				selectedCategory.setChecked(checked);
				saveList();
			}
		}
	}

	private void addNewCategory()
	{
		// Empty text and a name already used by a category, ignoring case, are both ignored with
		// no message. A new category goes at the end, is expanded and scrolled to, and the box is
		// cleared.
		if (newEditText.getText().toString().equals(""))
		{
			return;
		}
		for (Category category : list.getCategories())
		{
			if (category.getName().equalsIgnoreCase(newEditText.getText().toString()))
			{
				return;
			}
		}
		Category category = new Category(newEditText.getText().toString());
		list.getCategories().add(category);
		int index = list.getCategories().size() - 1;

		long packedGroupPosition = ExpandableListView.getPackedPositionForGroup(index);
		packingListView.expandGroup(index);
		int flatPos = packingListView.getFlatListPosition(packedGroupPosition);
		packingListView.smoothScrollToPosition(flatPos);
		newEditText.setText("");
		saveList();
	}

	private void addNewItem()
	{
		if (newEditText.getText().toString().equals(""))
		{
			return;
		}
		for (int groupPosition = 0; groupPosition < list.getCategories().size(); groupPosition++)
		{
			// Only a category made the target by a header tap gets items. With no target nothing
			// happens, and the text stays in the box.
			if (!list.getCategories().get(groupPosition).isAddItemAllowed())
			{
				continue;
			}
			Category category = list.getCategories().get(groupPosition);
			if (category != null)
			{
				String[] lines;
				// Each line of multi-line text becomes its own item. New items get the location
				// "OTHER" and the first luggage, when those lists are not empty.
				if (newEditText.getText().toString().contains("\n"))
				{
					lines = newEditText.getText().toString().split("\n");
				}
				else
				{
					lines = new String[]{newEditText.getText().toString()};
				}
				nextLine: for (String name : lines)
				{
					Item item = new Item(name);

					if (PackingListApplication.getLocations(false) != null && PackingListApplication.getLocations(false).size() > 0)
					{
						item.setLocation(PackingListApplication.getLocation("OTHER"));
					}
					if (PackingListApplication.getLuggages(false) != null && PackingListApplication.getLuggages(false).size() > 0)
					{
						item.setLuggage((Luggage)PackingListApplication.getLuggages(false).get(0));
					}
					if (category.getItems() == null)
					{
						category.setItems(new ArrayList<Item>());
					}
					// The duplicate check uses the current line. A duplicate line is skipped with a
					// toast, and the other lines are still added and saved.
					for (Item existingItem : category.getItems())
					{
						if (existingItem.getName().equalsIgnoreCase(name))
						{
							applicationUtility.showToast(packingListView, applicationUtility.getText(R.string.labelAddItem), applicationUtility.getText(R.string.messageDuplicateItem));
							continue nextLine;
						}
					}
					item.setCategory(category.getName());
					category.getItems().add(item);

					// Each added item is expanded and scrolled into view, so after several lines
					// the view rests on the last one.
					long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, category.getItems().size() - 1);
					packingListView.expandGroup(groupPosition);
					int flatPos = packingListView.getFlatListPosition(packedPosition);
					packingListView.smoothScrollToPosition(flatPos);
				}
			}
			newEditText.setText("");
			saveList();
		}
	}

	private void displayEditBox(boolean display)
	{
		if (display)
		{
			// Showing the box also clears its text.
			newEditText.setText("");
			newEditText.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
		}
		else
		{
			newEditText.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
		}
	}

	public void copyMoveItems(final boolean moveItems)
	{
		// Works on checked items, not selected ones, and asks for a target category and then for
		// confirmation.
		final String title = moveItems ? applicationUtility.getText(R.string.labelMove) : applicationUtility.getText(R.string.labelCopy);
		if (hasCheckedItems())
		{
			CharSequence[] categoryNames = new CharSequence[list.getCategories().size()];

			for (int index = 0; index < list.getCategories().size(); index++)
			{
				categoryNames[index] = list.getCategories().get(index).getName();
			}
			applicationUtility.showListDialog(title + " Items", categoryNames,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						final Category newCategory = list.getCategories().get(item);
						if (newCategory != null)
						{
							applicationUtility.showAlertDialog(title + " " + applicationUtility.getText(R.string.labelItems), (moveItems ? applicationUtility.getText(R.string.messageMoveItems) : applicationUtility
									.getText(R.string.messageCopyItems)) + newCategory.getName() + "?",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										for (Category oldCategory : list.getCategories())
										{
											if (oldCategory.getItems() != null)
											{
												// The count is fixed before the loop, so copies
												// added to this same category during the loop are
												// not visited again. A move copies each item into a
												// new object, and a copy clones it; both start
												// unchecked in the target.
												for (int index = 0, count = oldCategory.getItems().size(); index < count; index++)
												{
													Item item = oldCategory.getItems().get(index);
													if (item.isChecked())
													{
														if (newCategory.getItems() == null)
														{
															newCategory.setItems(new ArrayList<Item>());
														}
														Item newItem;
														if (moveItems)
														{
															newItem = new Item();
															newItem.copy(item);
														}
														else
														{
															newItem = item.clone();
														}
														newItem.setChecked(false);
														newItem.setCategory(newCategory.getName());
														newCategory.getItems().add(newItem);
													}
												}

												// Moved originals are removed in a second pass from
												// the end, so the removals do not shift items still
												// to be checked.
												for (int index = oldCategory.getItems().size() - 1; index >= 0; index--)
												{
													Item item = oldCategory.getItems().get(index);
													if (item.isChecked() && moveItems)
													{
														oldCategory.getItems().remove(index);
													}
												}
											}
										}
										saveList();
									}
								}
							);
						}
					}
				}
			);
		}
	}

	/**
	 * Renames the list file. When it succeeds and the list has a server id, the cached server
	 * entry is renamed too. The auto-sync names, the remembered list name, the title and the sync
	 * flag are updated only then; a failed rename changes nothing.
	 */
	private void renameList(String oldListName, String newListName)
	{
		if (fileUtility.renameFile(DataHelper.FULLPATH, oldListName, newListName))
		{
			if (!PackingListApplication.needPurchaseCloudConnector && (list.getId() != null && !list.getId().equalsIgnoreCase("")))
			{
				ContentResolver resolver = getContentResolver();
				ContentValues contentValues = new ContentValues();
				contentValues.put("listname", newListName);
				// The server cache row is addressed by the list's id under CONTENT_URI, and the
				// update touches only rows marked as cache.
				Uri uri = Uri.withAppendedPath(PackingListApplication.CONTENT_URI, UriHelper.URI_ID + "/" + list.getId());
				resolver.update(uri, contentValues, "cache='true'", null);
			}
		}
		else
		{
			return;
		}
		packingListApplication.renameSelectedListNames(Preferences.SELECTED_LISTS_FOR_AUTOSYNC, oldListName, newListName);
		list.setName(newListName);
		applicationUtility.savePreferences(Preferences.SELECTED_FILE_NAME, newListName);
		updateTitle();
		PackingListApplication.listSaved = true;
	}

	private void turnOffManualSort()
	{
		// Detaches the drop listener so drags no longer reorder anything, and stores the mode so
		// it stays off on the next start.
		sortLinearLayout.setVisibility(View.GONE);
		packingListView.setDropListener(null);
		applicationUtility.savePreferences(Preferences.MANUAL_SORT_MODE, false);
		ca.notifyDataSetChanged();
	}

	private void generateList(String listName)
	{
		// Keeps only what is selected. A category whose isSelected is true keeps all its items;
		// any other keeps only its selected items and is dropped if none are left. Kept items are
		// unselected and unchecked. Indexes run from the end so removals do not shift unvisited
		// entries.
		for (int i = list.getCategories().size() - 1; i >= 0; i--)
		{
			Category category = list.getCategories().get(i);
			if (!category.isSelected())
			{
				if (category.getItems() != null)
				{
					for (int j = category.getItems().size() - 1; j >= 0; j--)
					{
						Item item = category.getItems().get(j);
						if (!item.isSelected())
						{
							category.getItems().remove(j);
						}
						else
						{
							item.setSelected(false);
							item.setChecked(false);
						}
					}
				}
				if (category.getItems() == null || category.getItems().size() == 0)
				{
					list.getCategories().remove(i);
				}
			}
			else
			{
				if (category.getItems() != null)
				{
					for (Item item : category.getItems())
					{
						item.setSelected(false);
						item.setChecked(false);
					}
				}
			}
		}
		list.setName(listName);
		// The header is cleared so that the new list does not inherit the id, dates, destination,
		// flight or note. It is then saved and remembered under the new name.
		initList();
		saveList();
		applicationUtility.savePreferences(Preferences.SELECTED_FILE_NAME, listName);
		postListGeneration();
	}

	protected void postListGeneration()
	{
		// Opens the list header dialog so the generated list can get its own details.
		showDialog(EDIT_LIST_DETAIL);
	}

	protected void initList()
	{
		// Clears the header fields only; the categories and the name are left as they are.
		list.setId("");
		list.setDepartureDate(null);
		list.setReturnDate(null);
		list.setDestination("");
		list.setFlightInfo("");
		list.setNote("");
	}

	/**
	 * Empty in this class; it prefills the new-list and generate dialogs and names the list when
	 * overwriteExistingList is true.
	 */
	protected String getDefaultName() { return ""; }

	protected boolean overwriteExistingList()
	{
		// Always false here, so generating a list always asks for a name.
		return false;
	}

}
