/*
 * Shows an editable list of locations or luggage in a ListView and keeps the Attribute objects,
 * the adapter and the stored packing lists in step. The list and its type come from the launching
 * intent or from saved state. New entries are added by the Add button or the Enter key. The
 * context menu sets selectedAttribute and opens the managed ATTRIBUTE_DETAIL dialog, which
 * onCreateDialog builds once and onPrepareDialog fills before each showing. Renames and deletes
 * also go through DataHelper, so saved lists that name an attribute follow the change.
 */
package com.solsazo.packinglist;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.solsazo.common.ApplicationUtility;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Screen for editing one kind of attribute (attributeType ATTRIBUTE_LOCATION for locations,
 * ATTRIBUTE_LUGGAGE for luggage); the edited list goes back to the caller through the result
 * intent in finish().
 */
public class AttributeList extends AppCompatActivity
{
	/**
	 * Dialog id passed to showDialog and switched on in onCreateDialog and onPrepareDialog; it
	 * lives in a different id space from the context menu ids EDIT and DELETE, so sharing the
	 * value 1 with EDIT is harmless.
	 */
	private static final int ATTRIBUTE_DETAIL = 1;
	private static final int EDIT = 1;
	private static final int DELETE = 2;

	/**
	 * The same list instance is handed to the adapter, so adding or removing here and then calling
	 * notifyDataSetChanged is what refreshes the screen.
	 */
	private ArrayList<Attribute> attributes;
	private EditText attributeEditText;
	// ATTRIBUTE_LOCATION: locations, ATTRIBUTE_LUGGAGE: luggage
	private int attributeType;
	private ListView attributeListView;
	/**
	 * Written only by the EDIT context action and the restore in onCreate, and read by the dialog;
	 * null means there is nothing to edit, and both dialog callbacks then stop early.
	 */
	private Attribute selectedAttribute;
	private AttributeAdapter attributeAdapter;
	/**
	 * Used to rewrite stored packing lists that refer to an attribute by its old name.
	 */
	private DataHelper dataHelper;

	private ApplicationUtility applicationUtility;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		applicationUtility = new ApplicationUtility(this);

		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout is inflated with it.
		applicationUtility.setActivityTheme(this);
		setContentView(R.layout.attribute_list);
		applicationUtility.setBackground(this);

		// Saved state wins over the intent; both bundles use the keys "attributes" and
		// "attributeType", which finish and onSaveInstanceState also write.
		if (savedInstanceState == null)
		{
			if (getIntent() == null)
			{
				return;
			}
			savedInstanceState = getIntent().getExtras();
		}

		attributes = savedInstanceState.getParcelableArrayList("attributes");
		attributeType = savedInstanceState.getInt("attributeType");
		// The attribute being edited is kept by position, so an edit dialog restored after a
		// recreate still knows what it edits.
		int selectedPosition = savedInstanceState.getInt("selectedAttribute", -1);
		if (selectedPosition >= 0)
			selectedAttribute = attributes.get(selectedPosition);
		dataHelper = new DataHelper(this);

		PackingListApplication application = (PackingListApplication)PackingListApplication.getInstance();
		// Title is the Edit label followed by the type's display string from
		// Attribute.getAttributeTypeString.
		application.setDisplayTitleAndIcon(this, applicationUtility.getText(R.string.labelEdit) + " " + Attribute.getAttributeTypeString(attributeType, applicationUtility), "", R.mipmap.packinglist, true);

		attributeListView = (ListView) findViewById(R.id.attributeListView);
		attributeEditText = (EditText) findViewById(R.id.attributeEditText);

		applicationUtility.hideSoftKeyboard(this);

		attributeAdapter = new AttributeAdapter(this, R.layout.attribute, attributes);
		attributeListView.setAdapter(attributeAdapter);

		Button addButton = (Button) findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addNewAttribute();
			}
		});

		// Enter adds on key down only, so one press does not add twice; returning false lets the
		// key still reach the default handling.
		attributeEditText.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_ENTER:
						{
							addNewAttribute();
						}
						break;
					}
				}

				return false;
			}
		});

		// Long-pressing a row then builds its menu in onCreateContextMenu.
		registerForContextMenu(attributeListView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The Up button behaves like Back, so it also ends in finish and returns the edited
			// list.
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int dialogType)
	{
		Dialog dialog = null;

		switch (dialogType)
		{
			case (ATTRIBUTE_DETAIL):
				LayoutInflater li = LayoutInflater.from(this);
				// A type of ATTRIBUTE_LUGGAGE uses the luggage layout with weight fields; any other
				// type uses the location layout.
				View view = li.inflate((attributeType == Attribute.ATTRIBUTE_LUGGAGE ? R.layout.luggage_detail : R.layout.location_detail), null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(applicationUtility.getText(R.string.labelEdit));

				builder.setView(view);

				AlertDialog alertDialog = builder.create();

				// Saves in two stages: first the name, skipped when the field is empty, then the
				// luggage weights or the location icon. A duplicate name stops the handler before
				// the second stage, so nothing else is saved either.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						AlertDialog detailAlertDialog = (AlertDialog) dialog;
						EditText nameEditText = (EditText) detailAlertDialog.findViewById(R.id.simpleEditText);

						String attributeText = nameEditText.getText().toString();
						if (!attributeText.equals(""))
						{
							if (selectedAttribute == null)
							{
								return;
							}

							String oldName = selectedAttribute.getName();
							// The duplicate scan runs only when the name really changes, ignoring
							// case; otherwise the attribute would match itself. Renaming "Car" to
							// "car" skips the scan, while renaming "Car" to "Bag" when "bag"
							// exists shows the duplicate alert.
							if (!oldName.equalsIgnoreCase(attributeText))
							{
								for (Iterator<Attribute> iterator = attributes.iterator(); iterator.hasNext(); )
								{
									Attribute item = iterator.next();
									if (item.getName().equalsIgnoreCase(attributeText))
									{
										applicationUtility.showAlertDialog(R.string.messageDuplicateItem);
										return;
									}
								}
							}

							// The new name is set before updateExistingList, and the old name is
							// passed separately, so stored lists can find entries under the old
							// name and point them at the renamed attribute.
							selectedAttribute.setName(attributeText);
							dataHelper.updateExistingList(oldName, selectedAttribute, attributeType);

							// After a rename the whole list is pushed to the application, so other
							// screens see the new name before this activity finishes.
							switch (attributeType)
							{
								case Attribute.ATTRIBUTE_LOCATION:
									PackingListApplication.setLocations(attributes);
									break;
								case Attribute.ATTRIBUTE_LUGGAGE:
									PackingListApplication.setLuggages(attributes);
							}
						}

						// All three weights are parsed before any is written, so a negative result
						// from any parse leaves the luggage's weights untouched. A rename made
						// just above is kept.
						if (attributeType == Attribute.ATTRIBUTE_LUGGAGE)
						{
							EditText weightInPoundsEditText = (EditText) detailAlertDialog.findViewById(R.id.weightInPoundsEditText);
							String weightLabel = applicationUtility.getText(R.string.labelWeight);
							double weightInPounds = applicationUtility.parseDouble(weightLabel, weightInPoundsEditText.getText().toString(), 0);
							if (weightInPounds < 0)
							{
								return;
							}

							EditText weightInOuncesEditText = (EditText) detailAlertDialog.findViewById(R.id.weightInOuncesEditText);
							double weightInOunces = applicationUtility.parseDouble(weightLabel, weightInOuncesEditText.getText().toString(), 0);
							if (weightInOunces < 0)
							{
								return;
							}

							EditText weightInGramsEditText = (EditText) detailAlertDialog.findViewById(R.id.weightInGramsEditText);
							double weightInGrams = applicationUtility.parseDouble(weightLabel, weightInGramsEditText.getText().toString(), 0);
							if (weightInGrams < 0)
							{
								return;
							}

							// All three fields are stored even though one weight layout is hidden;
							// the hidden fields still hold the values onPrepareDialog put there.
							Luggage l = (Luggage) selectedAttribute;
							l.setWeightInGrams(weightInGrams);
							l.setWeightInOunces(weightInOunces);
							l.setWeightInPounds(weightInPounds);
						}
						else
						{
							((Location) selectedAttribute).setIcon((String) ((Spinner) detailAlertDialog.findViewById(R.id.iconSpinner)).getSelectedItem());
						}

						attributeAdapter.notifyDataSetChanged();
					}
				});

				// Cancel changes nothing; the dialog simply closes.
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});

				dialog = alertDialog;
				break;
		}

		return dialog;
	}

	@Override
	public void finish()
	{
		// The launching intent is reused as the result, so its other extras go back to the caller
		// too, and the two keys put here replace the incoming ones.
		Intent result = getIntent();

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("attributes", attributes);
		bundle.putInt("attributeType", attributeType);

		result.putExtras(bundle);

		setResult(RESULT_OK, result);

		super.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelableArrayList("attributes", attributes);
		outState.putInt("attributeType", attributeType);
		// indexOf gives -1 when nothing is selected, and onCreate reads -1 as no selection.
		outState.putInt("selectedAttribute", attributes.indexOf(selectedAttribute));

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog)
	{
		switch (dialogType)
		{
			case (ATTRIBUTE_DETAIL):
				AlertDialog detailAlertDialog = (AlertDialog) dialog;
				EditText nameEditText = (EditText) detailAlertDialog.findViewById(R.id.simpleEditText);
				if (selectedAttribute == null)
				{
					return;
				}
				nameEditText.setText(selectedAttribute.getName());

				if (attributeType == Attribute.ATTRIBUTE_LUGGAGE)
				{
					LinearLayout weightInPoundsLayout = (LinearLayout) detailAlertDialog.findViewById(R.id.weightInPoundsLinearLayout);
					LinearLayout weightInGramsLayout = (LinearLayout) detailAlertDialog.findViewById(R.id.weightInGramsLinearLayout);

					SharedPreferences appPrefs = applicationUtility.getPreferences();

					// With WEIGHT_OPTION true, the default, the pounds layout is shown and the
					// grams layout hidden; false reverses this.
					if (appPrefs.getBoolean(Preferences.WEIGHT_OPTION, true))
					{
						weightInPoundsLayout.setVisibility(View.VISIBLE);
						weightInGramsLayout.setVisibility(View.GONE);
					}
					else
					{
						weightInPoundsLayout.setVisibility(View.GONE);
						weightInGramsLayout.setVisibility(View.VISIBLE);
					}

					EditText weightInGramsEditText = (EditText) detailAlertDialog.findViewById(R.id.weightInGramsEditText);
					EditText weightInPoundsEditText = (EditText) detailAlertDialog.findViewById(R.id.weightInPoundsEditText);
					EditText weightInOuncesEditText = (EditText) detailAlertDialog.findViewById(R.id.weightInOuncesEditText);

					// This cast holds only when every item in an ATTRIBUTE_LUGGAGE list is a Luggage,
					// as addNewAttribute creates them.
					Luggage luggage = (Luggage) selectedAttribute;
					weightInGramsEditText.setText(ApplicationUtility.DECIMAL_FORMAT.format(luggage.getWeightInGrams()));
					weightInPoundsEditText.setText(ApplicationUtility.DECIMAL_FORMAT.format(luggage.getWeightInPounds()));
					weightInOuncesEditText.setText(ApplicationUtility.DECIMAL_FORMAT.format(luggage.getWeightInOunces()));

					// Selecting all the text on focus lets typed input replace the shown value
					// instead of being appended to it.
					View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							if (hasFocus)
							{
								EditText et = (EditText) v;
								et.selectAll();
							}
						}
					};

					// select all the text on getfocus
					weightInGramsEditText.setOnFocusChangeListener(onFocusChangeListener);
					weightInOuncesEditText.setOnFocusChangeListener(onFocusChangeListener);
					weightInPoundsEditText.setOnFocusChangeListener(onFocusChangeListener);
				}
				else
				{
					Spinner imageSpinner = (Spinner) detailAlertDialog.findViewById(R.id.iconSpinner);
					IconArrayAdapter adapter = new IconArrayAdapter(this);
					imageSpinner.setAdapter(adapter);
					// Math.max turns a negative position, as when the stored icon is not found,
					// into 0, so the spinner shows its first entry.
					imageSpinner.setSelection(Math.max(0, adapter.getPosition(((Location) selectedAttribute).getIcon())));
				}

				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position indexes straight into attributes, because the adapter shows that same list
		// in the same order.
		final String name = attributes.get(info.position).getName();

		// Rows with an empty name or the name "other" in any case get no menu, so they can be
		// neither edited nor deleted; "other" is also the replacement location used when a
		// location is deleted.
		if (!name.equalsIgnoreCase("") && !name.equalsIgnoreCase("other"))
		{
			menu.add(Menu.NONE, EDIT, Menu.NONE, R.string.labelEdit);
			menu.add(Menu.NONE, DELETE, Menu.NONE, R.string.labelDelete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		final int index = info.position;
		if (index >= 0)
		{
			switch (item.getItemId())
			{
				case DELETE:
					// Nothing is removed until the user confirms; the final index is captured for
					// the confirmation callback.
					applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelDelete), attributes.get(index).getName(),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// existing lists using the deleted attribute get a default one instead
									if (attributeType == Attribute.ATTRIBUTE_LOCATION)
									{
										dataHelper.updateExistingList(attributes.get(index).getName(), new Location("other"),
												attributeType);
									}
									else if (attributeType == Attribute.ATTRIBUTE_LUGGAGE)
									{
										dataHelper.updateExistingList(attributes.get(index).getName(), new Luggage(""), attributeType);
									}
									else
									{
										dataHelper.updateExistingList(attributes.get(index).getName(), new Attribute(""), attributeType);
									}

									// Removal comes after updateExistingList, which reads the name
									// from this same index.
									attributes.remove(index);
									attributeAdapter.notifyDataSetChanged();
								}
							});

					break;
				case EDIT:
					// selectedAttribute must be set before showDialog, since onPrepareDialog fills
					// the fields from it.
					selectedAttribute = attributes.get(info.position);
					showDialog(ATTRIBUTE_DETAIL);
					break;
			}
		}

		return true;
	}

	/**
	 * Empty text shows an alert. A name equal to an existing one, ignoring case, makes the method
	 * return without a message, and the typed text stays in the field.
	 */
	private void addNewAttribute()
	{
		Attribute newAttribute = null;
		if (attributeEditText.getText().toString().equals(""))
		{
			applicationUtility.showAlertDialog(R.string.messageEnterNameOnLeft);
			return;
		}
		for (Iterator<Attribute> iterator = attributes.iterator(); iterator.hasNext(); )
		{
			Attribute item = iterator.next();
			if (item.getName().equalsIgnoreCase(attributeEditText.getText().toString()))
			{
				return;
			}
		}

		// Any type other than ATTRIBUTE_LOCATION or ATTRIBUTE_LUGGAGE leaves newAttribute null, and
		// that null is still added to the list.
		switch (attributeType)
		{
			case Attribute.ATTRIBUTE_LOCATION:
				newAttribute = new Location(attributeEditText.getText().toString());
				break;
			case Attribute.ATTRIBUTE_LUGGAGE:
				newAttribute = new Luggage(attributeEditText.getText().toString());
				break;
		}

		attributes.add(newAttribute);

		// The field is cleared only after a successful add.
		attributeEditText.setText("");
		attributeAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart()
	{
		// Tells the application that an activity is starting or stopping, paired with stopActivity
		// in onStop.
		PackingListApplication.startActivity();
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		PackingListApplication.stopActivity();
		super.onStop();
	}
}
