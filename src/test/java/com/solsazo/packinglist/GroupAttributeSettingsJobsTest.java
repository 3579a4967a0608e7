/*
 * Tests the group-by screen, the locations and luggage editor, and the settings screen, each
 * started from the screen that opens it and run on the Survival Kit sample list. Every screen is
 * reached by clicking a menu item on its starter and then building the activity from the intent
 * that click recorded. Results go back through receiveResult, as Android would deliver them.
 * Assertions read back either fresh views from the adapters or the list saved in storage, so they
 * check what was stored and not only what is shown. The static PackingListApplication flags shared
 * between tests are reset after each test.
 */
package com.solsazo.packinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.solsazo.common.ApplicationUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The group-by view, the locations and luggage editor, and settings, run from the screens that
 * start them, on the "Survival Kit" sample list.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAttributeSettingsJobsTest {
	/**
	 * Every test works on this sample list, and the group and item names used below come from it.
	 */
	private static final String LIST = "Survival Kit";
	// context menu ids of AttributeItemList and AttributeList
	private static final int EDIT = 1, CHANGE_ATTRIBUTE = 2, DELETE = 2, CHECKALL = 3;

	/**
	 * Built anew in setUp for each test, and the starter for every screen the tests open.
	 */
	private MainMenuActivity mainMenu;
	/**
	 * Set only by groupBy and deleteALocationFromTheListScreen; close() and the reload test hand
	 * results back to it.
	 */
	private PackingList packingList;

	@Before
	public void setUp() {
		// Must run before mainMenu() so the main screen loads from the reset data.
		TestSupport.reset();
		mainMenu = TestSupport.mainMenu();
	}

	// --- group-by view (AttributeItemList) ---

	private AttributeItemList groupBy(int menuId) {
		// Opens the list screen, then clicks the group-by item there; TestSupport.start builds the
		// AttributeItemList from the intent that click started.
		packingList = TestSupport.openList(mainMenu, LIST);
		shadowOf(packingList).clickMenuItem(menuId);
		return TestSupport.start(AttributeItemList.class, packingList);
	}

	private static ExpandableListView rows(Activity activity) {
		// Both the group-by screen and the list screen use this id, so these helpers work on
		// either.
		return (ExpandableListView) activity.findViewById(R.id.myList);
	}

	/**
	 * Finds a group by its Attribute's name. A missing group throws, naming the group, so the
	 * failure points at the data and not at a bad index.
	 */
	private static int group(Activity activity, String name) {
		ExpandableListAdapter adapter = rows(activity).getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++)
			if (((Attribute) adapter.getGroup(i)).getName().equals(name))
				return i;
		throw new AssertionError("no group " + name);
	}

	/**
	 * Same search inside one group, over its Item children.
	 */
	private static int child(Activity activity, int group, String name) {
		ExpandableListAdapter adapter = rows(activity).getExpandableListAdapter();
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
			if (((Item) adapter.getChild(group, i)).getName().equals(name))
				return i;
		throw new AssertionError("no item " + name);
	}

	private static View groupRow(Activity activity, int group) {
		// Builds a fresh view from the adapter, with no view to reuse, so it reflects the
		// adapter's current state. Call it again after each change rather than keeping an old
		// view.
		return rows(activity).getExpandableListAdapter().getGroupView(group, true, null, rows(activity));
	}

	private static View childRow(Activity activity, int group, int child) {
		// Same as groupRow for a child, passing false for isLastChild.
		return rows(activity).getExpandableListAdapter().getChildView(group, child, false, null, rows(activity));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the list back from storage and scans every category, so the checks see what was saved
	 * and not just the screen.
	 */
	private Item saved(String name) {
		for (Category category : TestSupport.readList(mainMenu, LIST).getCategories())
			for (Item item : category.getItems())
				if (item.getName().equals(name))
					return item;
		throw new AssertionError("no item " + name);
	}

	@Test
	public void packItemsInTheGroupedView() {
		AttributeItemList activity = groupBy(R.id.groupByLocation);
		assertEquals(LIST, activity.getSupportActionBar().getTitle());
		// the undo bar shows while checked items are hidden
		shadowOf(activity).clickMenuItem(R.id.hideCheckedItems);
		int garage = group(activity, "Garage");
		// The group label is the name followed by checked/total, so 0/5 means none of Garage's
		// five items is packed.
		assertEquals("Garage(0/5)", text(groupRow(activity, garage), R.id.attributeTextView));
		View row = childRow(activity, garage, child(activity, garage, "Whistle"));
		assertEquals("Tools", text(row, R.id.locationTextView));
		// lite build: no quantity icon
		assertEquals(View.GONE, row.findViewById(R.id.quantityEditImageView).getVisibility());
		// Tapping the check text toggles and saves the item; idle() lets the save and the redraw
		// finish before storage is read.
		row.findViewById(R.id.itemCheckedTextView).performClick();
		TestSupport.idle();
		assertTrue(saved("Whistle").isChecked());
		// Garage's index is looked up again instead of reusing garage, so a change in group order
		// after the check does not break the test.
		assertEquals("Garage(1/5)", text(groupRow(activity, group(activity, "Garage")), R.id.attributeTextView));
		// The undo bar names the item just checked, and its button unchecks it in storage.
		assertEquals("Whistle", text(activity.findViewById(R.id.undoLinearLayout), R.id.textViewCheckedItem));
		activity.findViewById(R.id.undoButton).performClick();
		TestSupport.idle();
		assertFalse(saved("Whistle").isChecked());
	}

	@Test
	public void luggageGroupsShowWeightsAndTheLocationPicker() {
		AttributeItemList activity = groupBy(R.id.groupByLuggage);
		int duffel = group(activity, "Duffel Bag");
		// Six items, none packed.
		assertEquals("Duffel Bag(0/6)", text(groupRow(activity, duffel), R.id.attributeTextView));
		// the bag's own 3 lb counts in both weights
		assertEquals("Total weight: 37 lb 8 oz  Packed weight: 3 lb ", text(groupRow(activity, duffel), R.id.weightTextView));
		View row = childRow(activity, duffel, child(activity, duffel, "Duct tape"));
		assertEquals("Tools", text(row, R.id.luggageTextView));
		// The location icon opens a picker, and TestSupport.choose picks Car from it.
		row.findViewById(R.id.locationImageView).performClick();
		TestSupport.idle();
		TestSupport.choose("Car");
		assertEquals("Car", saved("Duct tape").getLocation().getName());
	}

	@Test
	public void hideCheckedItemsHidesPackedGroups() {
		AttributeItemList activity = groupBy(R.id.groupByLocation);
		int car = group(activity, "Car");
		// A child index of -1 targets the group row, so CHECKALL checks every item in Car, Spare
		// car keys among them.
		TestSupport.contextMenu(activity, CHECKALL, car, -1);
		assertTrue(saved("Spare car keys").isChecked());
		shadowOf(activity).clickMenuItem(R.id.hideCheckedItems);
		car = group(activity, "Car");
		// With hiding on, a fully packed group hides both its header and its children.
		assertEquals(View.GONE, groupRow(activity, car).getVisibility());
		assertEquals(View.GONE, childRow(activity, car, 0).getVisibility());
		// Garage still has unchecked items, so it stays visible.
		assertEquals(View.VISIBLE, groupRow(activity, group(activity, "Garage")).getVisibility());
		// The same menu item turns hiding off again.
		shadowOf(activity).clickMenuItem(R.id.hideCheckedItems);
		assertEquals(View.VISIBLE, groupRow(activity, group(activity, "Car")).getVisibility());
	}

	@Test
	public void withActiveOnlyAGroupIsPackedOnceItsActiveItemsAre() {
		// Bathroom: First aid kit, Prescription medicine and Hand sanitizer, made inactive here
		Checklist list = TestSupport.readList(mainMenu, LIST);
		// Every item is made active except Hand sanitizer, so only Bathroom's other two items
		// decide whether the group counts as packed.
		for (Category category : list.getCategories())
			for (Item item : category.getItems())
				item.setActive(!item.getName().equals("Hand sanitizer"));
		// Saved before the screen opens, so groupBy loads the changed list.
		new DataHelper(mainMenu).saveList(LIST, list);
		// Both preferences are saved before groupBy runs, so the screen starts with them in
		// effect.
		new ApplicationUtility(mainMenu).savePreferences(Preferences.SHOW_ACTIVE_ONLY, true);
		new ApplicationUtility(mainMenu).savePreferences(Preferences.HIDE_CHECKED_ITEMS, true);
		AttributeItemList activity = groupBy(R.id.groupByLocation);
		int bathroom = group(activity, "Bathroom");
		childRow(activity, bathroom, child(activity, bathroom, "First aid kit")).findViewById(R.id.itemCheckedTextView).performClick();
		childRow(activity, bathroom, child(activity, bathroom, "Prescription medicine")).findViewById(R.id.itemCheckedTextView).performClick();
		TestSupport.idle();
		// Hand sanitizer is still unchecked, yet the group hides once both of its active items are
		// checked.
		assertEquals(View.GONE, groupRow(activity, group(activity, "Bathroom")).getVisibility());
	}

	@Test
	public void expandAndCollapseAll() {
		// Set before the screen opens, so every group must be expanded on arrival.
		new ApplicationUtility(mainMenu).savePreferences(Preferences.ALWAYS_EXPAND_ALL, true);
		AttributeItemList activity = groupBy(R.id.groupByLocation);
		ExpandableListView listView = rows(activity);
		for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
			assertTrue(listView.isGroupExpanded(i));
		shadowOf(activity).clickMenuItem(R.id.collapseAll);
		// Checking group 0 alone is enough, since collapseAll and expandAll apply to every group.
		assertFalse(listView.isGroupExpanded(0));
		shadowOf(activity).clickMenuItem(R.id.expandAll);
		assertTrue(listView.isGroupExpanded(0));
	}

	@Test
	public void sendTheGroupedList() {
		AttributeItemList activity = groupBy(R.id.groupByLuggage);
		shadowOf(activity).clickMenuItem(R.id.sendList);
		// The menu item starts a chooser with the ACTION_SEND intent nested under EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(LIST, send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		// In the body, groups appear in brackets with a weight line, items are indented four
		// spaces as name(quantity) - weight, and notes eight spaces.
		assertTrue(body, body.contains("[Duffel Bag]\n    Total weight: "));
		assertTrue(body, body.contains("    Canned food(9) - 8 lb \n"));
		assertTrue(body, body.contains("    Prescription medicine(1)\n        Supply for at least one week\n"));
	}

	@Test
	public void setTheLocationOfAnItemAndOfAGroup() {
		AttributeItemList activity = groupBy(R.id.groupByLocation);
		int shed = group(activity, "Shed");
		// A CHANGE_ATTRIBUTE on the Duct tape child moves just that item.
		TestSupport.contextMenu(activity, CHANGE_ATTRIBUTE, shed, child(activity, shed, "Duct tape"));
		TestSupport.choose("Garage");
		assertEquals("Garage", saved("Duct tape").getLocation().getName());
		int garage = group(activity, "Garage");
		// Garage now holds its five items plus Duct tape.
		assertEquals(6, rows(activity).getExpandableListAdapter().getChildrenCount(garage));
		// On the group row (child -1), the same menu item moves every item in Garage, Duct tape
		// included.
		TestSupport.contextMenu(activity, CHANGE_ATTRIBUTE, garage, -1);
		TestSupport.choose("Basement");
		assertEquals("Basement", saved("Duct tape").getLocation().getName());
		// The six moved items plus one item already in Basement give 0/7.
		assertEquals("Basement(0/7)", text(groupRow(activity, group(activity, "Basement")), R.id.attributeTextView));
	}

	@Test
	public void massChangeLuggage() {
		AttributeItemList activity = groupBy(R.id.groupByLuggage);
		shadowOf(activity).clickMenuItem(R.id.massChangeMode);
		// Mass change mode shows its own bar of buttons.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.massChangeLinearLayout).getVisibility());
		int duffel = group(activity, "Duffel Bag");
		// in mass change mode a tap and a group's "check all" only select
		childRow(activity, group(activity, "Backpack"), 0).findViewById(R.id.itemCheckedTextView).performClick();
		TestSupport.contextMenu(activity, CHECKALL, duffel, -1);
		// The check-all only selected the items, so nothing was checked in storage.
		assertFalse(saved("Duct tape").isChecked());
		// The button opens a picker, and the chosen luggage goes to every selected item.
		activity.findViewById(R.id.massChangeButton).performClick();
		TestSupport.idle();
		TestSupport.choose("Suitcase");
		int suitcase = group(activity, "Suitcase");
		// Seven: Duffel Bag's six items plus the one Backpack item selected above.
		assertEquals(7, rows(activity).getExpandableListAdapter().getChildrenCount(suitcase));
		assertEquals("Suitcase", saved("Duct tape").getLuggage().getName());
		activity.findViewById(R.id.exitButton).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.massChangeLinearLayout).getVisibility());
		// The mode lives in a static field, so leaving it set would carry over into later tests.
		assertFalse(PackingListApplication.inMassChangeMode);
	}

	@Test
	public void backToTheListScreenReloadsTheList() {
		AttributeItemList activity = groupBy(R.id.groupByLocation);
		// Checking all of Garage changes items that live in the Tools category, which the list
		// screen shows below.
		TestSupport.contextMenu(activity, CHECKALL, group(activity, "Garage"), -1);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		// Hands the list screen back its started request; RESULT_CANCELED still makes it reload
		// from storage.
		shadowOf(packingList).receiveResult(shadowOf(packingList).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		TestSupport.idle();
		// Tools: Flashlight, Spare batteries, Battery radio, Multi-tool, Whistle...
		View row = rows(packingList).getExpandableListAdapter().getGroupView(1, true, null, rows(packingList));
		// The category label counts checked/total, so four of Tools' seven items came from Garage.
		assertTrue(text(row, R.id.categoryTextView), text(row, R.id.categoryTextView).startsWith("Tools (4/7)"));
	}

	// --- locations and luggage editor (AttributeList) ---

	private AttributeList editor(Activity from, int menuId) {
		// Clicks the editor's menu item on the starter and builds AttributeList from the intent
		// that click started.
		shadowOf(from).clickMenuItem(menuId);
		return TestSupport.start(AttributeList.class, from);
	}

	private static ListView attributeRows(AttributeList activity) {
		return (ListView) activity.findViewById(R.id.attributeListView);
	}

	/**
	 * Returns -1 when no row matches, which deleteALocationFromTheListScreen uses to show a row is
	 * gone.
	 */
	private static int position(AttributeList activity, String name) {
		ListView listView = attributeRows(activity);
		for (int i = 0; i < listView.getAdapter().getCount(); i++)
			if (((Attribute) listView.getAdapter().getItem(i)).getName().equals(name))
				return i;
		return -1;
	}

	/**
	 * Opens the row's context menu and runs itemId on it.
	 */
	private static void listContext(AttributeList activity, int itemId, String name) {
		TestSupport.contextMenu(activity, itemId, position(activity, name));
	}

	private static void type(AttributeList activity, String name) {
		((EditText) activity.findViewById(R.id.attributeEditText)).setText(name);
	}

	/**
	 * Closes the editor and hands its result to the screen that started it, as Android does. Home and
	 * back end in finish(), but Robolectric's onBackPressed skips the screen's own finish().
	 */
	private static void close(AttributeList activity, Activity from) {
		activity.finish();
		// Takes the editor's start request off the starter's queue, so close() fits only one
		// opened editor.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		TestSupport.idle();
	}

	private static String file(String name) throws Exception {
		// Reads the whole saved XML file as UTF-8 so the tests can look for its entries as text.
		return new String(Files.readAllBytes(TestSupport.dataFile(name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void addLocationsFromTheMainScreen() throws Exception {
		AttributeList activity = editor(mainMenu, R.id.editLocation);
		type(activity, "Attic");
		// One name is added with the Add button and the other with Enter in the text field, so
		// both ways are checked.
		activity.findViewById(R.id.addButton).performClick();
		type(activity, "Porch");
		activity.findViewById(R.id.attributeEditText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(position(activity, "Attic") >= 0 && position(activity, "Porch") >= 0);
		int count = attributeRows(activity).getAdapter().getCount();
		// a duplicate is ignored, an empty name is refused with an alert
		type(activity, "GARAGE");
		activity.findViewById(R.id.addButton).performClick();
		assertEquals(count, attributeRows(activity).getAdapter().getCount());
		type(activity, "");
		activity.findViewById(R.id.addButton).performClick();
		assertEquals(activity.getString(R.string.messageEnterNameOnLeft),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(count, attributeRows(activity).getAdapter().getCount());
		// The locations file is written by the time close() returns, as the next check shows.
		close(activity, mainMenu);
		String saved = file("system_location.xml");
		assertTrue(saved, saved.contains("<item name='Attic'/>") && saved.contains("<item name='Porch'/>"));
		// The app-wide location lookup knows Attic as soon as the editor has closed.
		assertEquals("Attic", PackingListApplication.getLocation("Attic").getName());
	}

	@Test
	public void editLuggageFromTheMainScreen() throws Exception {
		AttributeList activity = editor(mainMenu, R.id.editLuggage);
		// The edit dialog starts filled with the bag's name and its weight in pounds.
		listContext(activity, EDIT, "Duffel Bag");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Duffel Bag", ((EditText) dialog.findViewById(R.id.simpleEditText)).getText().toString());
		assertEquals("3", ((EditText) dialog.findViewById(R.id.weightInPoundsEditText)).getText().toString());
		// a name already used is refused
		((EditText) dialog.findViewById(R.id.simpleEditText)).setText("backpack");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// The refusal is its own alert, with the duplicate-item message.
		assertEquals(activity.getString(R.string.messageDuplicateItem),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The edit is opened again after the refusal, and the fields below are set through the
		// dialog reference taken the first time.
		listContext(activity, EDIT, "Duffel Bag");
		((EditText) dialog.findViewById(R.id.simpleEditText)).setText("Sports Bag");
		((EditText) dialog.findViewById(R.id.weightInPoundsEditText)).setText("4");
		((EditText) dialog.findViewById(R.id.weightInOuncesEditText)).setText("8");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// The row's weight column shows the new 4 lb 8 oz.
		assertEquals("4 lb 8 oz", text(attributeRows(activity).getAdapter().getView(position(activity, "Sports Bag"), null, attributeRows(activity)), R.id.weightTextView));
		// Renaming the luggage also renames it on the items of the saved list.
		assertEquals("Sports Bag", saved("Duct tape").getLuggage().getName());
		close(activity, mainMenu);
		String saved = file("system_luggage.xml");
		// The file stores the weights as decimals in attributes.
		assertTrue(saved, saved.contains("<item name='Sports Bag' weightInPounds='4.0' weightInOunces='8.0'"));
	}

	@Test
	public void deleteALocationFromTheListScreen() throws Exception {
		// The editor is opened from the list screen this time, so close() must return the result
		// there.
		packingList = TestSupport.openList(mainMenu, LIST);
		AttributeList activity = editor(packingList, R.id.editLocation);
		// "Other" cannot be edited or deleted
		ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
		int other = position(activity, "Other");
		// Calling onCreateContextMenu directly with Other's position shows what the screen would
		// add; size 0 means no items at all.
		activity.onCreateContextMenu(menu, attributeRows(activity), new AdapterView.AdapterContextMenuInfo(null, other, other));
		assertEquals(0, menu.size());
		// DELETE then the confirm button removes Garage.
		listContext(activity, DELETE, "Garage");
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, position(activity, "Garage"));
		// Items that were in Garage fall back to Other.
		assertEquals("Other", saved("Whistle").getLocation().getName());
		close(activity, packingList);
		assertFalse(file("system_location.xml").contains("Garage"));
		// the list screen reloaded the list: Whistle shows no location now
		ExpandableListView listView = rows(packingList);
		// Child 4 of group 1 is Whistle; the empty text shows its Other location is not displayed.
		View row = listView.getExpandableListAdapter().getChildView(1, 4, false, null, listView);
		assertEquals("", text(row, R.id.locationTextView));
	}

	// --- settings (Preferences) ---

	@After
	public void restorePurchase() {
		// Runs after every test, because changeSettings sets this static flag to false and a later
		// test would otherwise see the paid build.
		PackingListApplication.needPurchaseNoAds = true; // the lite build's value
	}

	@Test
	public void changeSettings() {
		shadowOf(mainMenu).clickMenuItem(R.id.settings);
		// Started from the main menu for a result, so finishing it can return to mainMenu.
		Preferences settings = TestSupport.start(Preferences.class, mainMenu);
		// lite build: every colour and the quantity edit icon are greyed out
		String[] gated = {Preferences.LIST_BACKGROUND_COLOR, Preferences.LIST_TEXT_COLOR, Preferences.ITEM_BACKGROUND_COLOR,
				Preferences.ITEM_TEXT_COLOR, Preferences.CATEGORY_BACKGROUND_COLOR, Preferences.CATEGORY_TEXT_COLOR,
				Preferences.PARTIAL_BACKGROUND_COLOR, Preferences.PARTIAL_TEXT_COLOR, Preferences.CHECKED_BACKGROUND_COLOR,
				Preferences.CHECKED_TEXT_COLOR, Preferences.INACTIVE_ITEM_TEXT_COLOR, Preferences.CHECKED_ITEM_TEXT_COLOR,
				Preferences.SHOW_QUANTITY_EDIT_ICON};
		for (String key : gated)
			assertFalse(key, settings.findPreference(key).isEnabled());
		((CheckBoxPreference) settings.findPreference(Preferences.HIDE_CATEGORY)).setChecked(true);
		SharedPreferences saved = new ApplicationUtility(mainMenu).getPreferences();
		assertTrue(saved.getBoolean(Preferences.HIDE_CATEGORY, false));
		settings.finish();
		// Handing the result back makes the main menu recreate itself, which destroys the old
		// instance.
		shadowOf(mainMenu).receiveResult(shadowOf(mainMenu).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);
		TestSupport.idle();
		assertTrue(mainMenu.isDestroyed()); // recreated

		// paid: the list, item and category colours follow the custom theme
		PackingListApplication.needPurchaseNoAds = false;
		// Built directly, with no starting screen, since only the enabled states are checked.
		settings = Robolectric.buildActivity(Preferences.class).setup().get();
		assertTrue(settings.findPreference(Preferences.ITEM_TEXT_COLOR).isEnabled());
		assertTrue(settings.findPreference(Preferences.SHOW_QUANTITY_EDIT_ICON).isEnabled());
		((ListPreference) settings.findPreference(Preferences.APP_THEME)).setValue("light");
		settings = Robolectric.buildActivity(Preferences.class).setup().get();
		assertFalse(settings.findPreference(Preferences.ITEM_TEXT_COLOR).isEnabled());
		assertTrue(settings.findPreference(Preferences.CHECKED_ITEM_TEXT_COLOR).isEnabled());
	}
}
