package com.solsazo.packinglist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.solsazo.common.ApplicationUtility;

import java.util.ArrayList;

/**
 * The item dialogs shared by PackingList and AttributeItemList: the new and edit item dialog and
 * the quantity dialog. Weights are stored as totals for the quantity; the item dialog shows and
 * takes the weight of one unit.
 */
public class ItemDetailHelper
{
	/**
	 * Item of the quantity dialog, set by the row's quantity icon before showDialog(EDIT_QUANTITY).
	 */
	public static Item selectedItem;

	private Activity activity;
	private DataHelper dataHelper;
	private Checklist list;
	private ApplicationUtility applicationUtility;
	private Category category;
	private Item item;
	/**
	 * -1 means no position: a new item is appended at the end of its category.
	 */
	private int itemPosition = -1;

	public ItemDetailHelper(Activity activity, DataHelper dataHelper, Checklist list)
	{
		this.activity = activity;
		this.dataHelper = dataHelper;
		this.list = list;
		applicationUtility = new ApplicationUtility(activity);
	}

	/**
	 * Item to edit. Without a category (the group-by screen) the category holding the item is
	 * looked up in the list.
	 */
	public void setData(Category category, Item item)
	{
		// With a null category the category holding the item is searched for. It stays null when
		// neither search finds one, and then an edit skips the duplicate check.
		this.category = category != null ? category : findCategory(item);
		this.item = item;
		this.itemPosition = -1;
	}

	/**
	 * Category and position of a new item: it goes after that position, or at the end when it
	 * is -1.
	 */
	public void setData(Category category, int itemPosition)
	{
		this.category = category;
		this.item = null;
		this.itemPosition = itemPosition;
	}

	private Category findCategory(Item item)
	{
		if (item == null || list == null || list.getCategories() == null)
		{
			return null;
		}
		// The first pass goes by list membership, so it finds the category that actually holds
		// this item.
		for (Category category : list.getCategories())
		{
			if (category.getItems() != null && category.getItems().contains(item))
			{
				return category;
			}
		}
		// The second pass goes by the item's category name, ignoring case, for an item held in no
		// category list.
		for (Category category : list.getCategories())
		{
			if (category.getName().equalsIgnoreCase(item.getCategory()))
			{
				return category;
			}
		}
		return null;
	}

	/**
	 * OK is wired when the dialog shows, so that a refused name keeps the dialog and its values
	 * open.
	 */
	public Dialog getItemDetail(final boolean isNew)
	{
		final View view = LayoutInflater.from(activity).inflate(R.layout.item_detail, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (isNew)
		{
			builder.setTitle(applicationUtility.getText(R.string.labelNewItem));
		}
		else
		{
			builder.setTitle(applicationUtility.getText(R.string.labelEditItem));
		}
		builder.setView(view);
		final AlertDialog alert = builder.create();
		// A null listener still creates the OK button. Its real click handler is put on the button
		// view in onShow, which replaces the default close-on-click.
		alert.setButton(AlertDialog.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), (DialogInterface.OnClickListener) null);
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				/* User clicked Cancel */
			}
		});
		alert.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// getButton returns the button only once the dialog has been shown, so it can be
				// wired no earlier than here.
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (saveItemDetail(alert, isNew))
						{
							// The dialog closes only on true; on false the typed values stay in
							// place.
							alert.dismiss();
						}
					}
				});
			}
		});
		return alert;
	}

	/**
	 * Returns false only when the name is refused, so the dialog stays open. An empty name changes
	 * nothing. A new item needs a category; an edited one is checked against its category when it
	 * has one.
	 */
	private boolean saveItemDetail(AlertDialog alert, boolean isNew)
	{
		EditText itemEditText = alert.findViewById(R.id.itemEditText);
		EditText quantityEditText = alert.findViewById(R.id.quantityEditText);
		EditText noteEditText = alert.findViewById(R.id.noteEditText);
		Spinner locationSpinner = alert.findViewById(R.id.locationSpinner);
		Spinner luggageSpinner = alert.findViewById(R.id.luggageSpinner);
		EditText weightInPoundsEditText = alert.findViewById(R.id.weightInPoundsEditText);
		EditText weightInOuncesEditText = alert.findViewById(R.id.weightInOuncesEditText);
		EditText weightInGramsEditText = alert.findViewById(R.id.weightInGramsEditText);
		CheckBox cbActive = alert.findViewById(R.id.checkBoxActive);

		String name = itemEditText.getText().toString();
		// Returning true closes the dialog without saving, since there is nothing to add to or
		// nothing to edit.
		if (name.equals("") || (isNew ? category == null : item == null))
		{
			return true;
		}
		// Editing passes the item itself so it is not counted as its own duplicate; a new item
		// passes null so every existing item counts.
		if (category != null && checkForDuplicateItem(category, name, isNew ? null : item, true))
		{
			return false;
		}

		Item editItem = isNew ? new Item(name) : item;
		// Unit weights are read from the item's current totals and quantity before setWeight below
		// overwrites them.
		Weight unitWeight = editItem.getUnitWeightInPounds();
		String weightLabel = applicationUtility.getText(R.string.labelWeight);
		double unitPounds = readWeight(weightLabel, weightInPoundsEditText, unitWeight.getWeightInPounds());
		double unitOunces = readWeight(weightLabel, weightInOuncesEditText, unitWeight.getWeightInOunces());
		// Grams per unit come from the stored total, e.g. 600 g at quantity 3 gives 200.
		double unitGrams = readWeight(weightLabel, weightInGramsEditText, getUnitWeightInGrams(editItem));
		int quantity = applicationUtility.parseInt(applicationUtility.getText(R.string.labelQuantity), quantityEditText.getText().toString(), 1);

		editItem.setName(name);
		editItem.setNote(noteEditText.getText().toString());
		Location location = null;
		// Spinner positions index getLocations(false), so the adapter set in prepareItemDetail
		// must list the attributes in that order. A position of -1, nothing selected, stores no
		// location.
		if (locationSpinner.getSelectedItemPosition() >= 0)
		{
			location = (Location) PackingListApplication.getLocations(false).get(locationSpinner.getSelectedItemPosition());
		}
		editItem.setLocation(location);
		Luggage luggage = null;
		if (luggageSpinner.getSelectedItemPosition() >= 0)
		{
			luggage = (Luggage) PackingListApplication.getLuggages(false).get(luggageSpinner.getSelectedItemPosition());
		}
		editItem.setLuggage(luggage);
		editItem.setActive(cbActive.isChecked());
		setWeight(editItem, unitPounds, unitOunces, unitGrams, quantity);

		if (isNew)
		{
			// Only a new item gets its category name; an edited item keeps the one it has.
			editItem.setCategory(category.getName());
			if (category.getItems() == null)
			{
				category.setItems(new ArrayList<Item>());
			}
			// The item goes right after the given position, e.g. position 2 puts it at index 3.
			// The position must lie within the current list.
			if (itemPosition >= 0)
			{
				category.getItems().add(itemPosition + 1, editItem);
			}
			else
			{
				category.getItems().add(editItem);
			}
		}
		// An edit changes the item in place, so saving the whole list stores both a new and an
		// edited item.
		dataHelper.saveList(list.getName(), list);
		return true;
	}

	/**
	 * An unchanged field gives back the exact value it was filled from, so that rounding for
	 * display does not alter the weight.
	 */
	private double readWeight(String label, EditText editText, double shownValue)
	{
		// Text that differs from the formatted stored value is parsed, with 0 passed as the
		// default.
		String text = editText.getText().toString();
		if (text.equals(ApplicationUtility.DECIMAL_FORMAT.format(shownValue)))
		{
			return shownValue;
		}
		return applicationUtility.parseDouble(label, text, 0);
	}

	private static double getUnitWeightInGrams(Item item)
	{
		// A quantity of 0 or less gives 0 instead of dividing by it.
		return item.getQuantity() > 0 ? item.getWeightInGrams() / item.getQuantity() : 0;
	}

	/**
	 * Stores the weights of one unit as totals for the quantity.
	 */
	private static void setWeight(Item item, double unitPounds, double unitOunces, double unitGrams, int quantity)
	{
		// Pounds and ounces are totalled by Item.getTotalWeight; grams are simply multiplied, e.g.
		// 200 g at quantity 3 stores 600.
		Weight totalWeight = Item.getTotalWeight(unitPounds, unitOunces, quantity);
		item.setQuantity(quantity);
		item.setWeightInPounds(totalWeight.getWeightInPounds());
		item.setWeightInOunces(totalWeight.getWeightInOunces());
		item.setWeightInGrams(unitGrams * quantity);
	}

	/**
	 * Refills the reused dialog from the current selection: empty fields, quantity 1, the "OTHER"
	 * location and the first luggage for a new item.
	 */
	public void prepareItemDetail(Dialog dialog, boolean isNew)
	{
		AlertDialog alert = (AlertDialog) dialog;
		EditText itemEditText = alert.findViewById(R.id.itemEditText);
		EditText quantityEditText = alert.findViewById(R.id.quantityEditText);
		EditText noteEditText = alert.findViewById(R.id.noteEditText);
		Spinner locationSpinner = alert.findViewById(R.id.locationSpinner);
		Spinner luggageSpinner = alert.findViewById(R.id.luggageSpinner);
		View weightInPoundsLayout = alert.findViewById(R.id.weightInPoundsLinearLayout);
		EditText weightInPoundsEditText = alert.findViewById(R.id.weightInPoundsEditText);
		EditText weightInOuncesEditText = alert.findViewById(R.id.weightInOuncesEditText);
		EditText weightInGramsEditText = alert.findViewById(R.id.weightInGramsEditText);
		CheckBox cbActive = alert.findViewById(R.id.checkBoxActive);

		if (applicationUtility.getPreferences().getBoolean(Preferences.CAP_WORDS, false))
		{
			itemEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		}
		// Only one unit system is visible, but saving reads all three fields. The hidden ones
		// still hold the text filled below, so readWeight returns their stored values unchanged.
		if (applicationUtility.getPreferences().getBoolean(Preferences.WEIGHT_OPTION, true))
		{
			weightInPoundsLayout.setVisibility(View.VISIBLE);
			weightInGramsEditText.setVisibility(View.GONE);
		}
		else
		{
			weightInPoundsLayout.setVisibility(View.GONE);
			weightInGramsEditText.setVisibility(View.VISIBLE);
		}
		// The adapters are set again on each prepare so the spinners show the current locations
		// and luggages.
		locationSpinner.setAdapter(PackingListApplication.getAttributeSpinnerAdapter(activity, Attribute.ATTRIBUTE_LOCATION));
		luggageSpinner.setAdapter(PackingListApplication.getAttributeSpinnerAdapter(activity, Attribute.ATTRIBUTE_LUGGAGE));

		// A blank Item supplies the defaults for a new item, and also when there is no item to
		// edit.
		Item shownItem = isNew || item == null ? new Item() : item;
		Weight unitWeight = shownItem.getUnitWeightInPounds();
		itemEditText.setText(shownItem.getName());
		quantityEditText.setText(Integer.toString(shownItem.getQuantity()));
		noteEditText.setText(shownItem.getNote());
		// indexOf falls back to position 0 when the attribute, or "OTHER", is not in the list.
		locationSpinner.setSelection(indexOf(PackingListApplication.getLocations(false), isNew ? PackingListApplication.getLocation("OTHER") : shownItem.getLocation()));
		luggageSpinner.setSelection(indexOf(PackingListApplication.getLuggages(false), shownItem.getLuggage()));
		weightInPoundsEditText.setText(ApplicationUtility.DECIMAL_FORMAT.format(unitWeight.getWeightInPounds()));
		weightInOuncesEditText.setText(ApplicationUtility.DECIMAL_FORMAT.format(unitWeight.getWeightInOunces()));
		weightInGramsEditText.setText(ApplicationUtility.DECIMAL_FORMAT.format(getUnitWeightInGrams(shownItem)));
		cbActive.setChecked(shownItem.isActive());
	}

	/**
	 * Position of the attribute with that name, ignoring case, or 0 when there is none.
	 */
	private int indexOf(ArrayList<Attribute> attributes, Attribute attribute)
	{
		if (attribute == null || attributes == null)
		{
			return 0;
		}
		Attribute found = PackingListApplication.findAttribute(attributes, attribute.getName());
		// The attribute is found by name, so a different instance with the same name still selects
		// its entry.
		return found != null ? attributes.indexOf(found) : 0;
	}

	public Dialog createQuantityEditDialog()
	{
		final View view = LayoutInflater.from(activity).inflate(R.layout.quantity_edit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(applicationUtility.getText(R.string.labelQuantity));
		builder.setView(view);
		AlertDialog alert = builder.create();
		alert.setButton(AlertDialog.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Without an item, OK closes the dialog and changes nothing.
				if (selectedItem == null)
				{
					return;
				}
				AlertDialog alert = (AlertDialog) dialog;
				EditText quantityEditText = alert.findViewById(R.id.quantityEditText);
				int quantity = applicationUtility.parseInt(applicationUtility.getText(R.string.labelQuantity), quantityEditText.getText().toString(), 1);
				// The stored weights are totals, so they follow the quantity.
				Weight unitWeight = selectedItem.getUnitWeightInPounds();
				// The unit weight is taken from the old totals and quantity, then scaled: 600 g at
				// quantity 2 becomes 1500 g at quantity 5.
				setWeight(selectedItem, unitWeight.getWeightInPounds(), unitWeight.getWeightInOunces(), getUnitWeightInGrams(selectedItem), quantity);
				dataHelper.saveList(list.getName(), list);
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

	public void prepareQuantityEditDialog(Dialog dialog)
	{
		// Without an item the field keeps the text from its last showing.
		if (selectedItem == null)
		{
			return;
		}
		AlertDialog alert = (AlertDialog) dialog;
		EditText quantityEditText = alert.findViewById(R.id.quantityEditText);
		quantityEditText.setText(Integer.toString(selectedItem.getQuantity()));
	}

	/**
	 * True when another item of the category has the item's name, ignoring case. With showAlert
	 * false nothing is shown.
	 */
	public boolean checkForDuplicateItem(Category category, Item item, boolean showAlert)
	{
		return checkForDuplicateItem(category, item.getName(), item, showAlert);
	}

	private boolean checkForDuplicateItem(Category category, String name, Item item, boolean showAlert)
	{
		if (category.getItems() != null)
		{
			for (Item otherItem : category.getItems())
			{
				// Comparing by identity skips only the item being checked itself; names compare
				// ignoring case.
				if (otherItem != item && otherItem.getName().equalsIgnoreCase(name))
				{
					if (showAlert)
					{
						applicationUtility.showAlertDialog(R.string.messageDuplicateItem);
					}
					return true;
				}
			}
		}
		return false;
	}
}
