/*
 * Covers the new-item, edit, quantity and rename dialogs opened from context menus and row icons
 * on the list screen and the group-by screen, on the Survival Kit sample list. Each test starts
 * from a reset store with PackingList open, acts on a dialog through its fields and positive
 * button, and then reloads the list from storage with saved(). Intents passed between screens are
 * sent through a Parcel first, so only data that survives parceling reaches the next screen.
 * Weights are checked both as shown for one unit and as stored for the whole quantity.
 */
package com.solsazo.packinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The item dialogs (ItemDetailHelper) on the list screen and the group-by screen, and locations
 * with icons, driven through the app's own screens on the "Survival Kit" sample list.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailHelperTest
{
	// PackingList's context menu ids (Menu.FIRST + n) and AttributeItemList/AttributeList's EDIT
	private static final int EDIT = Menu.FIRST, NEWITEM = Menu.FIRST + 5, COPY = Menu.FIRST + 6, PASTE = Menu.FIRST + 7;
	/**
	 * Every test opens this list, and the positions used below are positions in it.
	 */
	private static final String LIST = "Survival Kit";

	/**
	 * The screen under test, opened again before each test.
	 */
	private PackingList packingList;

	@Before
	public void openList()
	{
		// Reset first, so the list opens on a clean copy of the sample data.
		TestSupport.reset();
		packingList = TestSupport.openList(TestSupport.mainMenu(), LIST);
	}

	@Test
	public void newItemGoesAfterTappedItemOrAtEnd()
	{
		// on the row of "Flashlight" (Tools, first item): the new item follows it
		AlertDialog dialog = contextItem(packingList, NEWITEM, 1, 0);
		// A new item starts with an empty name, quantity 1, active, and location Other.
		assertEquals("", text(dialog, R.id.itemEditText));
		assertEquals("1", text(dialog, R.id.quantityEditText));
		assertTrue(((CheckBox) dialog.findViewById(R.id.checkBoxActive)).isChecked());
		assertEquals("Other", ((Spinner) dialog.findViewById(R.id.locationSpinner)).getSelectedItem().toString());
		set(dialog, R.id.itemEditText, "Compass");
		set(dialog, R.id.quantityEditText, "2");
		set(dialog, R.id.weightInOuncesEditText, "9");
		select(dialog, R.id.locationSpinner, "Garage");
		ok(dialog);
		// Index 1 in Tools: straight after Flashlight, where the menu was opened.
		Item compass = saved().getCategories().get(1).getItems().get(1);
		assertEquals("Compass", compass.getName());
		assertEquals("Tools", compass.getCategory());
		assertEquals("Garage", compass.getLocation().getName());
		// the weight is typed for one unit and stored for the quantity: 2 x 9 oz = 1 lb 2 oz
		assertEquals(1, compass.getWeightInPounds(), 1e-9);
		assertEquals(2, compass.getWeightInOunces(), 1e-9);

		// on the group row, in kilograms/grams: the reused dialog is cleared and the item is appended
		new ApplicationUtility(packingList).savePreferences(Preferences.WEIGHT_OPTION, false);
		// A child of -1 is the group row, so the new item goes to the end of Tools.
		dialog = contextItem(packingList, NEWITEM, 1, -1);
		assertEquals("", text(dialog, R.id.itemEditText));
		assertEquals(View.GONE, dialog.findViewById(R.id.weightInPoundsLinearLayout).getVisibility());
		set(dialog, R.id.itemEditText, "Rope");
		set(dialog, R.id.quantityEditText, "3");
		set(dialog, R.id.weightInGramsEditText, "250");
		ok(dialog);
		ArrayList<Item> tools = saved().getCategories().get(1).getItems();
		assertEquals("Rope", tools.get(tools.size() - 1).getName());
		// 3 x 250 g = 750 g.
		assertEquals(750, tools.get(tools.size() - 1).getWeightInGrams(), 1e-9);
	}

	@Test
	public void editItem()
	{
		// "Canned food": 9 cans, 8 lb, 3600 g; the dialog shows one can
		AlertDialog dialog = contextItem(packingList, EDIT, 0, 1);
		assertEquals("Canned food", text(dialog, R.id.itemEditText));
		assertEquals("9", text(dialog, R.id.quantityEditText));
		// 8 lb = 128 oz, and 128 / 9 = 14.222..., shown with two decimals.
		assertEquals("14.22", text(dialog, R.id.weightInOuncesEditText));
		assertEquals("Cupboard", ((Spinner) dialog.findViewById(R.id.locationSpinner)).getSelectedItem().toString());
		set(dialog, R.id.itemEditText, "Tins");
		set(dialog, R.id.noteEditText, "Check dates");
		set(dialog, R.id.quantityEditText, "18");
		((CheckBox) dialog.findViewById(R.id.checkBoxActive)).setChecked(false);
		ok(dialog);
		Item tins = saved().getCategories().get(0).getItems().get(1);
		assertEquals("Tins", tins.getName());
		assertEquals("Check dates", tins.getNote());
		assertEquals(18, tins.getQuantity());
		assertFalse(tins.isActive());
		assertEquals("Cupboard", tins.getLocation().getName());
		// the unchanged weight of one can (shown rounded) doubles with the quantity
		assertEquals(256, tins.getWeightInPounds() * 16 + tins.getWeightInOunces(), 1e-6);
		// 3600 g x 2 = 7200 g.
		assertEquals(7200, tins.getWeightInGrams(), 1e-6);
	}

	@Test
	public void quantityIconRescalesWeight()
	{
		// The flag is static, so it is saved here and put back in finally; false shows the
		// quantity icon on rows.
		boolean needPurchaseNoAds = PackingListApplication.needPurchaseNoAds;
		PackingListApplication.needPurchaseNoAds = false;
		try
		{
			// "Bottled water": 12 liters, 26 lb 8 oz, 12000 g
			ExpandableListView listView = packingList.findViewById(R.id.myList);
			// Group 0, child 0 is Bottled water.
			View row = listView.getExpandableListAdapter().getChildView(0, 0, false, null, listView);
			row.findViewById(R.id.quantityEditImageView).performClick();
			TestSupport.idle();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("12", text(dialog, R.id.quantityEditText));
			set(dialog, R.id.quantityEditText, "6");
			ok(dialog);
			Item water = saved().getCategories().get(0).getItems().get(0);
			assertEquals(6, water.getQuantity());
			// 26 lb 8 oz = 424 oz; at half the quantity that is 212 oz = 13 lb 4 oz.
			assertEquals(13, water.getWeightInPounds(), 1e-9);
			assertEquals(4, water.getWeightInOunces(), 1e-9);
			assertEquals(6000, water.getWeightInGrams(), 1e-9);
		}
		finally
		{
			PackingListApplication.needPurchaseNoAds = needPurchaseNoAds;
		}
	}

	@Test
	public void locationIconSurvivesEditorAndReload() throws Exception
	{
		// the location editor, renaming "Kitchen" (icon kitchen) to "Galley"; both intents cross a Parcel
		shadowOf(packingList).clickMenuItem(R.id.editLocation);
		// The editor is built from this intent after a Parcel round trip, as on a real device.
		Intent editor = shadowOf(packingList).getNextStartedActivityForResult().intent;
		AttributeList attributeList = Robolectric.buildActivity(AttributeList.class, viaParcel(editor)).setup().get();
		ListView locations = attributeList.findViewById(R.id.attributeListView);
		// Scans the rows by their text, since Kitchen's position is not fixed.
		int kitchen = -1;
		for (int i = 0; i < locations.getAdapter().getCount(); i++)
			if (locations.getAdapter().getItem(i).toString().equals("Kitchen"))
				kitchen = i;
		// Item id 1 is the editor's EDIT, which opens the rename dialog.
		TestSupport.contextMenu(attributeList, 1, kitchen);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		set(rename, R.id.simpleEditText, "Galley");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		attributeList.finish();
		// The result intent also crosses a Parcel, so the icon must come through parceling to
		// reach the list screen.
		shadowOf(packingList).receiveResult(editor, Activity.RESULT_OK, viaParcel(shadowOf(attributeList).getResultIntent()));
		TestSupport.idle();

		// The saved file keeps the icon as an attribute on the renamed location.
		assertTrue(read("system_location").contains("<item name='Galley' icon='kitchen'/>"));
		Location galley = PackingListApplication.getLocation("Galley");
		assertEquals("kitchen", galley.getIcon());
		// After the app's locations are set to null, the icon must still be there on the next
		// lookup.
		PackingListApplication.setLocations(null);
		assertEquals("kitchen", PackingListApplication.getLocation("Galley").getIcon());
		// "Can opener" was in the kitchen: its row shows the icon instead of the name
		Item canOpener = saved().getCategories().get(0).getItems().get(3);
		assertEquals("kitchen", canOpener.getLocation().getIcon());
		ExpandableListView listView = packingList.findViewById(R.id.myList);
		View row = listView.getExpandableListAdapter().getChildView(0, 3, false, null, listView);
		// With an icon, the location's text view is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.locationTextView).getVisibility());
	}

	@Test
	public void duplicateItemRefused()
	{
		// new item named like an item of the category, in other case: alert, the dialog stays filled
		AlertDialog dialog = contextItem(packingList, NEWITEM, 1, -1);
		set(dialog, R.id.itemEditText, "FLASHLIGHT");
		ok(dialog);
		// A refused name leaves the dialog open with the typed text still in it.
		assertTrue(dialog.isShowing());
		assertEquals("FLASHLIGHT", text(dialog, R.id.itemEditText));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		// The latest dialog is now the alert, not the item dialog.
		assertNotSame(dialog, alert);
		assertEquals(packingList.getString(R.string.messageDuplicateItem), shadowOf(alert).getMessage().toString());
		// Tools still has its seven items, so nothing was saved.
		assertEquals(7, saved().getCategories().get(1).getItems().size());
		dialog.dismiss();

		// paste silently renames the copy
		contextItem(packingList, COPY, 1, 0);
		contextItem(packingList, PASTE, 1, 0);
		assertEquals("Flashlight1", saved().getCategories().get(1).getItems().get(1).getName());
		// The latest dialog is still the earlier alert, so the paste showed nothing.
		assertSame(alert, ShadowDialog.getLatestDialog());

		// group-by screen (no category given): "Spare batteries" may not take a name used in Tools,
		// but may take one used in another category
		shadowOf(packingList).clickMenuItem(R.id.groupByLocation);
		AttributeItemList byLocation = Robolectric.buildActivity(AttributeItemList.class,
				viaParcel(shadowOf(packingList).getNextStartedActivity())).setup().get();
		ExpandableListAdapter groups = ((ExpandableListView) byLocation.findViewById(R.id.myList)).getExpandableListAdapter();
		int garage = 0;
		// Linear searches for Garage and then Spare batteries; both must exist or the loops run
		// past the end.
		while (!"Garage".equals(((Attribute) groups.getGroup(garage)).getName()))
			garage++;
		int child = 0;
		while (!"Spare batteries".equals(((Item) groups.getChild(garage, child)).getName()))
			child++;
		// Item id 1 is EDIT on the group-by screen as well.
		dialog = contextItem(byLocation, 1, garage, child);
		assertEquals("Spare batteries", text(dialog, R.id.itemEditText));
		set(dialog, R.id.itemEditText, "flashlight1");
		ok(dialog);
		assertTrue(dialog.isShowing());
		set(dialog, R.id.itemEditText, "Can opener");
		ok(dialog);
		assertFalse(dialog.isShowing());
		// Spare batteries sits at index 2 of Tools after the paste, and now carries the new name.
		assertEquals("Can opener", saved().getCategories().get(1).getItems().get(2).getName());
	}

	private static AlertDialog contextItem(Activity activity, int itemId, int group, int child)
	{
		// Returns whatever dialog was shown last, so an action that shows no dialog returns an
		// older one.
		TestSupport.contextMenu(activity, itemId, group, child);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void set(Dialog dialog, int id, String text)
	{
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void select(Dialog dialog, int id, String name)
	{
		Spinner spinner = dialog.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals(name))
				spinner.setSelection(i);
	}

	private static void ok(AlertDialog dialog)
	{
		// idle() lets the dialog's click handling and save finish before the caller checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	// as when an intent goes to another activity
	private static Intent viaParcel(Intent intent)
	{
		// Writes the intent, rewinds to 0 so reading starts at the beginning, and reads back a
		// copy; recycle() returns the parcel to the pool.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	private static String read(String name) throws Exception
	{
		// Reads a saved file from the app's data folder, adding the .xml suffix.
		return new String(Files.readAllBytes(new File(DataHelper.FULLPATH, name + ".xml").toPath()), "UTF-8");
	}

	private Checklist saved()
	{
		// A fresh Checklist is filled from storage each time, so the checks see saved data and not
		// the screen's objects.
		Checklist list = new Checklist(LIST);
		new DataHelper(packingList).loadList(LIST, list);
		return list;
	}
}
