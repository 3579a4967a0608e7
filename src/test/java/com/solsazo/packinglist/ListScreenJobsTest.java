package com.solsazo.packinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.common.MovableExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the list screen (PackingList), driven on the "Survival Kit" sample list. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenJobsTest {
	/**
	 * The sample list every test opens. The counts asserted below come from its contents: five
	 * categories, 23 items, seven in Tools and four in First Aid.
	 */
	private static final String LIST = "Survival Kit";
	// PackingList's context menu ids
	private static final int EDIT = Menu.FIRST, DELETE = Menu.FIRST + 1, CHECKALL = Menu.FIRST + 2, UNCHECKALL = Menu.FIRST + 3,
			CHANGECATEGORY = Menu.FIRST + 4, COPY = Menu.FIRST + 6, PASTE = Menu.FIRST + 7;

	private MainMenuActivity mainMenu;
	private PackingList activity;

	@Before
	public void setUp() {
		TestSupport.reset();
		mainMenu = TestSupport.mainMenu();
	}

	/**
	 * These flags are static and outlive a test. One test turns the purchase off and the mass
	 * change tests turn the mode on, so both are put back for the next test.
	 */
	@After
	public void tearDown() {
		PackingListApplication.needPurchaseNoAds = true;
		PackingListApplication.inMassChangeMode = false;
	}

	private void open() {
		activity = TestSupport.openList(mainMenu, LIST);
	}

	private ExpandableListView rows() {
		return (ExpandableListView) activity.findViewById(R.id.myList);
	}

	/**
	 * A missing name fails the test at once instead of giving an index that would address the
	 * wrong row.
	 */
	private int group(String name) {
		for (int i = 0; i < activity.list.getCategories().size(); i++)
			if (activity.list.getCategories().get(i).getName().equals(name))
				return i;
		throw new AssertionError("no category " + name);
	}

	private int child(int group, String name) {
		List<Item> items = activity.list.getCategories().get(group).getItems();
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getName().equals(name))
				return i;
		throw new AssertionError("no item " + name);
	}

	/**
	 * Builds a fresh row from the adapter, with no view to reuse, so it shows the current state
	 * even of groups the list has not laid out.
	 */
	private View groupRow(String category) {
		return rows().getExpandableListAdapter().getGroupView(group(category), true, null, rows());
	}

	private View itemRow(String category, String item) {
		int group = group(category);
		return rows().getExpandableListAdapter().getChildView(group, child(group, item), false, null, rows());
	}

	/** The row that the list draws for an item, found by the start of its text. */
	private View shownRow(String name) {
		// Only rows the list has actually laid out are searched, so the group must be expanded and
		// the looper idled first. Group rows have no item text and are skipped.
		for (int i = 0; i < rows().getChildCount(); i++) {
			TextView text = (TextView) rows().getChildAt(i).findViewById(R.id.itemTextView);
			// A prefix match, so a row whose text adds to the name still matches.
			if (text != null && text.getText().toString().startsWith(name))
				return rows().getChildAt(i);
		}
		throw new AssertionError("no row shows " + name);
	}

	private CheckedTextView shownBox(String name) {
		return (CheckedTextView) shownRow(name).findViewById(R.id.itemCheckedTextView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void click(View view) {
		// Idling afterwards runs the main looper's pending work, so the tap's effects are in place
		// before the next check.
		view.performClick();
		TestSupport.idle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		TestSupport.idle();
	}

	/** Picks an entry of the context menu of a category (item null) or of an item. */
	private void context(int itemId, String category, String item) {
		int group = group(category);
		// A child of -1 addresses the category row itself.
		TestSupport.contextMenu(activity, itemId, group, item == null ? -1 : child(group, item));
	}

	/**
	 * The quick-edit box adds a category when none is selected and items to the selected one. Each
	 * line of the text becomes one entry.
	 */
	private void type(String text) {
		((EditText) activity.findViewById(R.id.categoryEditText)).setText(text);
		click(activity.findViewById(R.id.addButton));
	}

	private static void dialogText(int id, String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
	}

	/**
	 * Reads the list back from storage, so checks see what was written rather than the activity's
	 * memory. Returns null when the category is absent.
	 */
	private Category saved(String listName, String category) {
		for (Category saved : TestSupport.readList(mainMenu, listName).getCategories())
			if (saved.getName().equals(category))
				return saved;
		return null;
	}

	private List<String> names(String listName, String category) {
		List<String> names = new ArrayList<String>();
		for (Item item : saved(listName, category).getItems())
			names.add(item.getName());
		return names;
	}

	private Item item(String category, String name) {
		for (Item item : saved(LIST, category).getItems())
			if (item.getName().equals(name))
				return item;
		return null;
	}

	private int checkedCount() {
		int count = 0;
		for (Category category : TestSupport.readList(mainMenu, LIST).getCategories())
			for (Item item : category.getItems())
				count += item.isChecked() ? 1 : 0;
		return count;
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String page() {
		WebView view = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Arrays.asList gives a fixed-size view, so each list is copied into an ArrayList that can
	 * grow.
	 */
	private void saveOtherList(String name, String category, String item) {
		Checklist other = new Checklist(name);
		Category tools = new Category(category);
		tools.setItems(new ArrayList<Item>(Arrays.asList(new Item(item))));
		other.setCategories(new ArrayList<Category>(Arrays.asList(tools)));
		new DataHelper(mainMenu).saveList(name, other);
	}

	@Test
	public void checkAnItemThenUndo() {
		open();
		click(itemRow("Tools", "Whistle").findViewById(R.id.itemCheckedTextView));
		assertTrue(item("Tools", "Whistle").isChecked());
		TextView name = (TextView) itemRow("Tools", "Whistle").findViewById(R.id.itemTextView);
		assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// One of Tools' seven items is now packed.
		assertTrue(text(groupRow("Tools"), R.id.categoryTextView).startsWith("Tools (1/7)"));
		click(activity.findViewById(R.id.undoButton));
		assertFalse(item("Tools", "Whistle").isChecked());
	}

	@Test
	public void addCategoryAndItemsFromTheEditBox() {
		open();
		Button add = (Button) activity.findViewById(R.id.addButton);
		type("Pets");
		type("tools"); // a duplicate category is refused
		// Five sample categories plus Pets. The lower-case "tools" clashed with "Tools" despite
		// the case.
		assertEquals(6, TestSupport.readList(mainMenu, LIST).getCategories().size());
		assertTrue(saved(LIST, "Pets") != null);
		// Tapping a category row selects it, so the add button now adds items into it. Tapping it
		// again clears the selection.
		rows().performItemClick(null, group("Tools"), group("Tools"));
		assertEquals(activity.getString(R.string.labelAddItem), add.getText().toString());
		assertEquals(View.VISIBLE, groupRow("Tools").findViewById(R.id.pointerImageView).getVisibility());
		assertEquals(View.GONE, groupRow("Pets").findViewById(R.id.pointerImageView).getVisibility());
		type("Rope\nwhistle\nTarp"); // the duplicate line is left out
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.messageDuplicateItem)));
		// "whistle" matched the existing Whistle, so only the other two lines were appended after
		// the seven items, at indexes 7 and 8.
		assertEquals(Arrays.asList("Rope", "Tarp"), names(LIST, "Tools").subList(7, 9));
		assertEquals(9, names(LIST, "Tools").size());
		// A new item gets the location "Other" when none is chosen.
		assertEquals("Other", item("Tools", "Rope").getLocation().getName());
		rows().performItemClick(null, group("Tools"), group("Tools"));
		assertEquals(activity.getString(R.string.labelAddCategory), add.getText().toString());
	}

	@Test
	public void newEditAndDeleteACategory() {
		open();
		menu(R.id.newCategory);
		dialogText(R.id.itemEditText, "Pets");
		dialogText(R.id.noteEditText, "food and leash");
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("food and leash", saved(LIST, "Pets").getNote());
		context(EDIT, "Pets", null);
		assertEquals("Pets", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.itemEditText)).getText().toString());
		dialogText(R.id.itemEditText, "Animals");
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		assertNull(saved(LIST, "Pets"));
		assertEquals("food and leash", saved(LIST, "Animals").getNote());
		context(DELETE, "Animals", null);
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		assertNull(saved(LIST, "Animals"));
		// Back to the five sample categories.
		assertEquals(5, TestSupport.readList(mainMenu, LIST).getCategories().size());
	}

	@Test
	public void checkAllOfACategoryAndOfTheList() {
		open();
		context(CHECKALL, "Tools", null);
		// Checking all of Tools packs its seven items and nothing else.
		assertEquals(7, checkedCount());
		context(UNCHECKALL, "Tools", null);
		assertEquals(0, checkedCount());
		menu(R.id.checkAll);
		assertEquals(0, checkedCount()); // asks first
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		// All 23 items of the list.
		assertEquals(23, checkedCount());
		menu(R.id.uncheckAll);
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, checkedCount());
		context(CHECKALL, "First Aid", null);
		menu(R.id.invertAll);
		// First Aid was the only packed category, so inverting unpacks its four and packs the
		// other 23 - 4 = 19.
		assertEquals(19, checkedCount());
		assertFalse(item("First Aid", "Dust masks").isChecked());
	}

	@Test
	public void deleteCopyAndPasteItems() {
		open();
		context(DELETE, "Tools", "Whistle");
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		assertNull(item("Tools", "Whistle"));
		context(COPY, "Tools", "Flashlight");
		context(PASTE, "Tools", "Flashlight");
		// Pasting onto an item inserts the copy right after it. The name gains a "1" because
		// Flashlight already is in the category.
		assertEquals(Arrays.asList("Flashlight", "Flashlight1", "Spare batteries"), names(LIST, "Tools").subList(0, 3));
		context(PASTE, "First Aid", null);
		// Pasting onto a category row appends: First Aid had four items, so the copy sits at index
		// 4 and takes the new category.
		assertEquals("Flashlight", names(LIST, "First Aid").get(4));
		assertEquals("First Aid", item("First Aid", "Flashlight").getCategory());
	}

	@Test
	public void moveAnItemToAnotherCategory() {
		open();
		context(CHANGECATEGORY, "Tools", "Duct tape");
		TestSupport.choose("Shelter and Warmth");
		assertNull(item("Tools", "Duct tape"));
		assertEquals("Shelter and Warmth", item("Shelter and Warmth", "Duct tape").getCategory());
	}

	@Test
	public void setLocationAndLuggageFromTheRowAndShowNotes() {
		open();
		click(itemRow("Tools", "Whistle").findViewById(R.id.locationTextView));
		TestSupport.choose("Car");
		click(itemRow("Tools", "Whistle").findViewById(R.id.luggageTextView));
		TestSupport.choose("Suitcase");
		assertEquals("Car", item("Tools", "Whistle").getLocation().getName());
		assertEquals("Suitcase", item("Tools", "Whistle").getLuggage().getName());

		View row = itemRow("First Aid", "Prescription medicine");
		click(row.findViewById(R.id.infoImageView));
		TextView popup = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Prescription medicine\n\nSupply for at least one week", popup.getText().toString());
		click(groupRow("Water and Food").findViewById(R.id.infoImageView));
		popup = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Water and Food\n\nEnough for three days", popup.getText().toString());
	}

	@Test
	public void sortByNameAndByPacked() {
		open();
		menu(R.id.sortList);
		List<Category> categories = TestSupport.readList(mainMenu, LIST).getCategories();
		// Categories are sorted by name, so of the five "Documents and Money" comes first and
		// "Water and Food" last.
		assertEquals("Documents and Money", categories.get(0).getName());
		assertEquals("Water and Food", categories.get(4).getName());
		assertEquals(Arrays.asList("Battery radio", "Duct tape", "Flashlight"), names(LIST, "Tools").subList(0, 3));
		click(itemRow("Tools", "Battery radio").findViewById(R.id.itemCheckedTextView));
		// Sorting by packed moves the packed Battery radio behind the six unpacked items, to the
		// last index, 6.
		menu(R.id.sortByPacked);
		assertEquals(Arrays.asList("Duct tape", "Flashlight"), names(LIST, "Tools").subList(0, 2));
		assertEquals("Battery radio", names(LIST, "Tools").get(6));
	}

	@Test
	public void manualSortDropsACategoryAndAnItem() {
		open();
		menu(R.id.sortManually);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sortLinearLayout).getVisibility());
		assertEquals(View.VISIBLE, itemRow("Tools", "Whistle").findViewById(R.id.draggerImageView).getVisibility());
		// The drop listener is private to the view, so it is read by reflection. drop takes flat
		// row positions, counting group rows and shown item rows alike.
		MovableExpandableListView.DropListener drop = ReflectionHelpers.getField(rows(), "dropListener");
		drop.drop(0, 2); // "Water and Food" onto "First Aid", all collapsed
		// With all groups collapsed a flat position is a group index, so the group at 0 lands at 2
		// and Tools moves up to 0.
		assertEquals("Water and Food", TestSupport.readList(mainMenu, LIST).getCategories().get(2).getName());
		rows().expandGroup(0); // Tools: flat 1..7 are its items
		drop.drop(5, 2); // Whistle onto Spare batteries
		// Flat 5 is Tools' fifth item and flat 2 its second, so Whistle is placed at index 1,
		// before Spare batteries.
		assertEquals(Arrays.asList("Flashlight", "Whistle", "Spare batteries"), names(LIST, "Tools").subList(0, 3));
		click(activity.findViewById(R.id.closeSortModeButton));
		assertEquals(View.GONE, activity.findViewById(R.id.sortLinearLayout).getVisibility());
		// Leaving sort mode clears the listener, so drags no longer reorder.
		assertNull(ReflectionHelpers.getField(rows(), "dropListener"));
	}

	@Test
	public void expandAndCollapseAll() {
		open();
		menu(R.id.expandAll);
		// One pass for each of the five sample categories.
		for (int i = 0; i < 5; i++)
			assertTrue(rows().isGroupExpanded(i));
		menu(R.id.collapseAll);
		for (int i = 0; i < 5; i++)
			assertFalse(rows().isGroupExpanded(i));
	}

	@Test
	public void massChangeSelectedItems() {
		open();
		// shownRow and shownBox only see drawn rows, so Tools is expanded and the list is given a
		// pass to lay them out.
		rows().expandGroup(group("Tools"));
		TestSupport.idle();
		// Flashlight is packed before the mode starts. In the mode its box shows selection
		// instead, and after the mode the packed state again.
		click(shownBox("Flashlight"));
		menu(R.id.massChangeMode);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.massChangeLinearLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.quickEditLinearLayout).getVisibility());
		click(activity.findViewById(R.id.massChangeButton));
		// Changing with nothing selected only shows a message.
		assertEquals(activity.getString(R.string.messageHaveNotSelectItem), message());
		// Tapping the box and tapping the name both select the item.
		click(itemRow("Tools", "Whistle").findViewById(R.id.itemCheckedTextView));
		click(itemRow("Tools", "Duct tape").findViewById(R.id.itemTextView));
		assertFalse(item("Tools", "Whistle").isChecked()); // a tap only selects
		assertFalse(shownBox("Flashlight").isChecked());
		click(shownRow("Battery radio").findViewById(R.id.itemTextView));
		assertTrue(shownBox("Battery radio").isChecked()); // the tapped name ticks the box
		// A second tap deselects Battery radio, so only Whistle and Duct tape are changed.
		click(shownRow("Battery radio").findViewById(R.id.itemTextView));
		click(activity.findViewById(R.id.massChangeButton));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.quantityEditText)).setText("3");
		((Spinner) dialog.findViewById(R.id.categorySpinner)).setSelection(group("First Aid"));
		((CheckBox) dialog.findViewById(R.id.checkBoxCategory)).setChecked(true);
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		// Both selected items moved: First Aid grows from four to six and Tools falls from seven
		// to five.
		assertEquals(6, names(LIST, "First Aid").size());
		assertEquals(5, names(LIST, "Tools").size());
		assertEquals(3, item("First Aid", "Whistle").getQuantity());
		// The dialog left the location unset, so Duct tape keeps its own.
		assertEquals("Shed", item("First Aid", "Duct tape").getLocation().getName());
		click(activity.findViewById(R.id.exitButton));
		assertFalse(PackingListApplication.inMassChangeMode);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.quickEditLinearLayout).getVisibility());
		assertTrue(shownBox("Flashlight").isChecked()); // the rows show the packed state again
	}

	@Test
	public void addSelectedItemsToAnotherListThenDeleteThem() {
		// Camp holds the same category and item in other letter case, to show that names match
		// regardless of case when items are added.
		saveOtherList("Camp", "tools", "WHISTLE");
		open();
		menu(R.id.massChangeMode);
		click(itemRow("Tools", "Whistle").findViewById(R.id.itemCheckedTextView));
		click(itemRow("Water and Food", "Can opener").findViewById(R.id.itemCheckedTextView));
		click(activity.findViewById(R.id.addItemsButton));
		TestSupport.choose("Camp");
		// Whistle matched WHISTLE under "tools", so Camp gains no copy. Can opener's category did
		// not exist in Camp and was made.
		assertEquals(Arrays.asList("WHISTLE"), names("Camp", "tools"));
		assertEquals(Arrays.asList("Can opener"), names("Camp", "Water and Food"));
		// Deleting removes the selected items from this list only.
		click(activity.findViewById(R.id.deleteButton));
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		assertNull(item("Tools", "Whistle"));
		assertNull(item("Water and Food", "Can opener"));
		// Tools' seven items less Whistle.
		assertEquals(6, names(LIST, "Tools").size());
	}

	@Test
	public void generateAListFromTheSelection() {
		open();
		menu(R.id.massChangeMode);
		click(itemRow("Tools", "Whistle").findViewById(R.id.itemCheckedTextView));
		// In mass change mode, checking a category selects its four items instead of packing them.
		context(CHECKALL, "First Aid", null);
		click(activity.findViewById(R.id.generateListButton));
		dialogText(R.id.simpleEditText, "Go Bag");
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		List<Category> generated = TestSupport.readList(mainMenu, "Go Bag").getCategories();
		// Only categories holding selected items are carried over.
		assertEquals(2, generated.size());
		assertEquals(Arrays.asList("Whistle"), names("Go Bag", "Tools"));
		assertEquals(4, names("Go Bag", "First Aid").size());
		// The source list keeps all five categories.
		assertEquals(5, TestSupport.readList(mainMenu, LIST).getCategories().size());
		// The screen switches to the generated list.
		assertEquals("Go Bag", activity.getSupportActionBar().getTitle().toString());
		// the list detail dialog follows
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.editTextDestination).isShown());
	}

	@Test
	public void renameTheList() {
		saveOtherList("Camp", "Tools", "Rope");
		open();
		menu(R.id.renameList);
		assertEquals(LIST, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.simpleEditText)).getText().toString());
		dialogText(R.id.simpleEditText, "Camp");
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		// A name taken by another list is refused, and the old file stays.
		assertEquals(activity.getString(R.string.messageDuplicateListName), message());
		assertTrue(TestSupport.dataFile(LIST + ".xml").exists());
		menu(R.id.renameList);
		dialogText(R.id.simpleEditText, "Bug Out");
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		// A rename moves the file: the old one is gone, and the new one holds all five categories.
		assertFalse(TestSupport.dataFile(LIST + ".xml").exists());
		assertEquals(5, TestSupport.readList(mainMenu, "Bug Out").getCategories().size());
		assertEquals("Bug Out", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void editListDetailThenSendTheList() {
		open();
		menu(R.id.editListDetail);
		dialogText(R.id.editTextDestination, "Oslo");
		dialogText(R.id.editTextNote, "winter");
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Oslo", TestSupport.readList(mainMenu, LIST).getDestination());
		// The subtitle leads with the destination.
		assertTrue(activity.getSupportActionBar().getSubtitle().toString().startsWith("Oslo"));
		menu(R.id.sendList);
		// sendList starts a chooser, and the send intent travels in its EXTRA_INTENT.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(LIST, send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith(activity.getString(R.string.labelDestination) + "Oslo\n" + activity.getString(R.string.labelNote) + "winter\n"));
		// Each category prints as "[name]" followed by its note and items, indented four spaces.
		// An item reads name(quantity) - location - luggage.
		assertTrue(body, body.contains("[Water and Food]\n    Enough for three days\n    Bottled water (liters)(12) - Basement - Duffel Bag\n"));
	}

	@Test
	public void weatherAndFlightNeedThePurchase() {
		Checklist kit = TestSupport.readList(mainMenu, LIST);
		// The "&" and spaces show that the query is percent-encoded: spaces become %20 and "&"
		// becomes %26.
		kit.setDestination("Trinidad & Tobago");
		kit.setFlightInfo("SK 1");
		new DataHelper(mainMenu).saveList(LIST, kit);
		open();
		menu(R.id.checkWeather);
		// Without the purchase no search is started. A page asking for the purchase is shown
		// instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(page(), page().contains("<title>Purchase Needed</title>"));
		Menu options = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(options);
		activity.onPrepareOptionsMenu(options);
		// The direct weather entry stays hidden while the purchase is needed.
		assertFalse(options.findItem(R.id.checkWeather0).isVisible());

		PackingListApplication.needPurchaseNoAds = false;
		// Visibility follows the flag at prepare time, so the same menu is prepared again.
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.checkWeather0).isVisible());
		menu(R.id.checkWeather0);
		assertEquals("http://www.google.com/search?q=weather+Trinidad%20%26%20Tobago", shadowOf(activity).getNextStartedActivity().getDataString());
		menu(R.id.checkFlight);
		assertEquals("http://www.google.com/search?q=flight+SK%201", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void helpReleaseNotesAndAbout() {
		open();
		menu(R.id.help);
		assertTrue(page().contains("<h3>Your lists</h3>"));
		menu(R.id.releaseNotes);
		assertTrue(page().contains("<h2>Release Notes</h2>"));
		menu(R.id.about);
		assertTrue(message().startsWith("Version "));
	}

	@Test
	public void backToTheListOfLists() {
		open();
		click(itemRow("Tools", "Whistle").findViewById(R.id.itemCheckedTextView));
		menu(R.id.massChangeMode);
		menu(R.id.myLists);
		assertTrue(activity.isFinishing());
		// Leaving the list also ends mass change mode and clears the remembered list name.
		assertFalse(PackingListApplication.inMassChangeMode);
		assertEquals("", new com.solsazo.common.ApplicationUtility(mainMenu).getPreferences().getString(Preferences.SELECTED_FILE_NAME, null));
		// Delivers the result PackingList was started for, so the main screen refreshes as it does
		// on return.
		shadowOf(mainMenu).receiveResult(shadowOf(mainMenu).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		TestSupport.idle();
		ListView lists = (ListView) mainMenu.findViewById(R.id.list);
		int i = 0;
		while (!((Checklist) lists.getAdapter().getItem(i)).getName().equals(LIST))
			i++;
		String shown = text(lists.getAdapter().getView(i, null, lists), R.id.listDate);
		// The row counts the one packed item of 23.
		assertTrue(shown, shown.startsWith("(1/23 "));
	}
}
