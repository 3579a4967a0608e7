/*
 * Writes small lists straight into the data folder with DataHelper, then builds each screen with
 * Robolectric and works its menus, buttons and dialogs as a user would. The results are checked in
 * saved files, shared preferences, rows, toasts and started intents. One DataHelper is shared,
 * created on the first list() call together with the data folder and the location and luggage
 * files copied from raw resources. Preferences are written to the app-named preferences file the
 * screens read, so openList can select a list before PackingList is built. A stub ContentProvider
 * answers the cloud download, whose private downloadList is called by reflection.
 */
package com.solsazo.packinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.common.BackupRestoreFileBrowser;
import com.solsazo.common.DateTime;
import com.solsazo.common.FileUtility;
import com.solsazo.services.ListContent;

import java.io.File;
import java.lang.reflect.Method;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Slips mended in the screens' code, one test each, grouped by screen; the per-line duplicate
 * check of a multi-line add is tested in ListScreenJobsTest. Lists are written with the app's own
 * classes into the data folder, then the screens are driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
	/**
	 * The application context; files and preferences are all written through it.
	 */
	private Context context;
	/**
	 * Null until the first list() call creates it, so load() and direct saves need list() to have
	 * run earlier in the test.
	 */
	private DataHelper dataHelper;

	@Before
	public void setUp() {
		TestSupport.reset();
		context = RuntimeEnvironment.getApplication();
	}

	// --- helpers ---

	/** Saves a list "name" with one category "Clothes"; items named with a leading "+" are checked. */
	private Checklist list(String name, String... items) {
		if (dataHelper == null) {
			// The data folder must exist before DataHelper saves into it.
			new File(context.getExternalFilesDir(null), "PackingList").mkdirs();
			dataHelper = new DataHelper(context);
			FileUtility fileUtility = new FileUtility(context);
			// Copies the raw location and luggage files into the data folder; the getLocations and
			// getLuggages calls with true then reload them into PackingListApplication for screens
			// that show attributes.
			fileUtility.createFileFromApp(DataHelper.FULLPATH, "system_location.xml", R.raw.location, true);
			fileUtility.createFileFromApp(DataHelper.FULLPATH, "system_luggage.xml", R.raw.luggage, true);
			PackingListApplication.getLocations(true);
			PackingListApplication.getLuggages(true);
		}
		Category category = new Category("Clothes");
		category.setItems(new ArrayList<Item>());
		for (String itemName : items) {
			// A leading plus marks the item checked and is stripped from the name, so "+Socks"
			// gives a checked item named Socks.
			Item item = new Item(itemName.replace("+", ""));
			item.setChecked(itemName.startsWith("+"));
			item.setCategory("Clothes");
			category.getItems().add(item);
		}
		Checklist checklist = new Checklist(name);
		// The new ArrayList gives a list that can grow, unlike Arrays.asList alone.
		checklist.setCategories(new ArrayList<Category>(Arrays.asList(category)));
		dataHelper.saveList(name, checklist);
		return checklist;
	}

	private Checklist load(String name) {
		Checklist checklist = new Checklist(name);
		dataHelper.loadList(name, checklist);
		return checklist;
	}

	private void pref(String key, Object value) {
		// Uses the preferences file named by R.string.appName, the one the activities read, so
		// values set here reach them.
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.appName), Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		// commit writes synchronously, so the value is in place before the next activity is built.
		editor.commit();
	}

	private String pref(String key) {
		// Returns null for a key never set, so an unset key can be told apart from an empty one.
		return context.getSharedPreferences(context.getString(R.string.appName), Context.MODE_PRIVATE).getString(key, null);
	}

	/** Types a name into the latest simple_edit dialog and presses OK. */
	private static void answer(String text) {
		// Takes the latest dialog of any kind, so the name prompt must be the last one shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.simpleEditText)).setText(text);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// TestSupport.idle() follows each click so work the click posts has run before the test
		// checks its result.
		TestSupport.idle();
	}

	private ActivityController<PackingList> openList(String name) {
		// PackingList opens the list this preference names, so it is set before setup() runs
		// onCreate.
		pref(Preferences.SELECTED_FILE_NAME, name);
		return Robolectric.buildActivity(PackingList.class).setup();
	}

	private static ExpandableListView rows(Activity activity) {
		return (ExpandableListView) activity.findViewById(R.id.myList);
	}

	private static ArrayList<String> names(ListView listView) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++)
			names.add(((Checklist) listView.getAdapter().getItem(i)).getName());
		return names;
	}

	// --- list screen (PackingList) ---

	@Test
	public void hideCheckedItemsHidesTheRow() {
		// Socks is checked and Shirt is not; with the preference on, the checked child's view is
		// GONE while the other stays VISIBLE.
		list("Trip", "+Socks", "Shirt");
		pref(Preferences.HIDE_CHECKED_ITEMS, true);
		PackingList activity = openList("Trip").get();
		ExpandableListView listView = rows(activity);
		View socks = listView.getExpandableListAdapter().getChildView(0, 0, false, null, listView);
		assertEquals(View.GONE, socks.getVisibility());
		assertEquals(View.VISIBLE, listView.getExpandableListAdapter().getChildView(0, 1, true, null, listView).getVisibility());
	}

	@Test
	public void newListFromInsideAListIsSavedWithAnEmptyHeader() {
		// Trip gets a destination so the test can show the new list starts with an empty header
		// while Trip keeps its own.
		Checklist trip = list("Trip", "Socks");
		trip.setDestination("Paris");
		dataHelper.saveList("Trip", trip);
		PackingList activity = openList("Trip").get();
		shadowOf(activity).clickMenuItem(R.id.newList);
		answer("Beach");
		assertTrue(new File(DataHelper.FULLPATH, "Beach.xml").exists());
		assertEquals("Beach", activity.getSupportActionBar().getTitle().toString());
		assertEquals("", activity.list.getDestination());
		assertEquals("Paris", load("Trip").getDestination());
		assertEquals("Beach", pref(Preferences.SELECTED_FILE_NAME));
	}

	@Test
	public void renamedAndGeneratedListsSurviveARecreate() {
		list("Trip", "+Socks");
		ActivityController<PackingList> controller = openList("Trip");
		// After the rename the activity is recreated; its title and its single category must come
		// from the renamed list.
		shadowOf(controller.get()).clickMenuItem(R.id.renameList);
		answer("Trip2");
		controller.recreate();
		assertEquals("Trip2", controller.get().getSupportActionBar().getTitle().toString());
		assertEquals(1, controller.get().list.getCategories().size());

		// Generating a list from the recreated screen must make the generated list the selected
		// file.
		controller.get().findViewById(R.id.generateListButton).performClick();
		answer("Gen");
		assertEquals("Gen", pref(Preferences.SELECTED_FILE_NAME));
	}

	@Test
	public void findNextPassesTheFirstItemAndANewSearchStartsAtTheTop() {
		// In search mode the category box and the add button serve as the search text and
		// find-next. Searching apple moves past Sock; a fresh search for sock must start from the
		// top and find Sock with no toast, and a further find-next reports that none are left.
		list("Trip", "Sock", "Apple");
		PackingList activity = openList("Trip").get();
		EditText box = (EditText) activity.findViewById(R.id.categoryEditText);
		View findNext = activity.findViewById(R.id.addButton);
		shadowOf(activity).clickMenuItem(R.id.search);
		box.setText("apple");
		findNext.performClick();
		shadowOf(activity).clickMenuItem(R.id.search);
		box.setText("sock");
		findNext.performClick();
		assertEquals(0, ShadowToast.shownToastCount());
		findNext.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(context.getString(R.string.messageNoMoreFound)));
	}

	@Test
	public void newListDetailDialogIsNotReopenedByARecreate() {
		list("Trip", "Socks");
		pref(Preferences.SELECTED_FILE_NAME, "Trip");
		// The newList extra shows the details dialog on start; it is cancelled here, and after a
		// recreate no dialog may be showing.
		ActivityController<PackingList> controller = Robolectric.buildActivity(PackingList.class,
				new Intent(context, PackingList.class).putExtra("newList", true)).setup();
		press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		controller.recreate();
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest == null || !latest.isShowing());
	}

	@Test
	public void cancelledListDetailKeepsTheDate() {
		Checklist trip = list("Trip", "Socks");
		trip.setDepartureDate(new DateTime(2030, 5, 1));
		dataHelper.saveList("Trip", trip);
		PackingList activity = openList("Trip").get();
		shadowOf(activity).clickMenuItem(R.id.editListDetail);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Clearing the date and then cancelling must leave the stored date, so reopening the
		// dialog still shows it in long form.
		dialog.findViewById(R.id.buttonDepartureDateClear).performClick();
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		shadowOf(activity).clickMenuItem(R.id.editListDetail);
		assertEquals(DateTime.format(DateTime.DateTimeFormatType.LongDate, new DateTime(2030, 5, 1)),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.buttonDepartureDate)).getText().toString());
	}

	@Test
	public void sentListCountsItemsAddedSinceLoading() {
		list("Trip", "Socks");
		PackingList activity = openList("Trip").get();
		// Clicking group 0 selects Clothes so the typed Hat is added there; the sent text must
		// count two items, Socks and Hat, not the one loaded.
		rows(activity).performItemClick(null, 0, 0);
		((EditText) activity.findViewById(R.id.categoryEditText)).setText("Hat");
		activity.findViewById(R.id.addButton).performClick();
		shadowOf(activity).clickMenuItem(R.id.sendList);
		// The send starts a chooser, and the mail intent is carried in its EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(context.getString(R.string.labelTotalNumberOfItems) + "2"));
	}

	// --- group-by screen (AttributeItemList) ---

	@Test
	public void groupByUncheckAllIsSaved() {
		list("Trip", "+Socks", "+Shirt");
		PackingList packingList = openList("Trip").get();
		shadowOf(packingList).clickMenuItem(R.id.groupByLocation);
		// Robolectric does not start the next activity itself, so the group-by screen is built
		// from the intent PackingList recorded.
		AttributeItemList groupBy = Robolectric.buildActivity(AttributeItemList.class, shadowOf(packingList).getNextStartedActivity()).setup().get();
		shadowOf(groupBy).clickMenuItem(R.id.uncheckAll);
		// Every item, read back from the file, must now be unchecked.
		for (Item item : load("Trip").getCategories().get(0).getItems())
			assertFalse(item.getName(), item.isChecked());
	}

	// --- locations editor (AttributeList) ---

	private AttributeList editLocations(Location... locations) {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>(Arrays.asList(locations));
		// The locations travel as a parcelable list extra, as the editor receives them from the
		// app.
		Intent intent = new Intent(context, AttributeList.class).putParcelableArrayListExtra("attributes", attributes).putExtra("attributeType", 1);
		return Robolectric.buildActivity(AttributeList.class, intent).setup().get();
	}

	@Test
	public void renamingALocationWithQuoteAndAmpersandUpdatesTheLists() {
		Checklist trip = list("Trip", "Socks");
		// The old name has an apostrophe and the new one adds an ampersand, both special in XML,
		// so the saved list must round-trip them.
		trip.getCategories().get(0).getItems().get(0).setLocation(new Location("Mom's room"));
		dataHelper.saveList("Trip", trip);
		AttributeList activity = editLocations(new Location("Mom's room"));
		// Context menu item 1 on row 0 opens the edit prompt for that location.
		TestSupport.contextMenu(activity, 1, 0);
		answer("Kids & Mom's");
		assertEquals("Kids & Mom's", load("Trip").getCategories().get(0).getItems().get(0).getLocation().getName());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void locationIconIsShownChosenAndClearedOnRecycledRows() {
		list("Trip");
		Location garage = new Location("Garage");
		garage.setIcon("garage");
		AttributeList activity = editLocations(garage, new Location("Hall"));
		TestSupport.contextMenu(activity, 1, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) dialog.findViewById(R.id.iconSpinner);
		assertEquals("garage", spinner.getSelectedItem());
		// The shed icon is chosen by its position in the spinner's adapter.
		spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition("shed"));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		ListView listView = (ListView) activity.findViewById(R.id.attributeListView);
		ListAdapter adapter = listView.getAdapter();
		assertEquals("shed", ((Location) adapter.getItem(0)).getIcon());
		// Row 1 reuses row 0's view, which shows the shed icon; Hall has no icon, so the recycled
		// image must be cleared.
		View row = adapter.getView(1, adapter.getView(0, null, listView), listView);
		assertNull(((ImageView) row.findViewById(R.id.attributeImageView)).getDrawable());
	}

	// --- main screen (MainMenuActivity) ---

	@Test
	public void tripDatedTodayStaysUpcomingAfterNoon() {
		TimeZone saved = TimeZone.getDefault();
		// Picks a zone where the local time is now about 15:00, after noon: offset is 15 minus the
		// UTC hour, moved into range by a day. At 20 UTC the offset is -5, giving GMT-5; at 0 UTC
		// it is 15, over 14, so GMT-9 is used instead.
		int offset = 15 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset)));
		try {
			DateTime today = DateTime.now();
			Checklist later = list("Later", "Socks");
			// Later leaves one day after Today; Today must still sort first, counted as upcoming
			// and not as past.
			later.setDepartureDate(new DateTime(today.getYear(), today.getMonth(), today.getDayOfMonth() + 1));
			dataHelper.saveList("Later", later);
			Checklist now = list("Today", "Socks");
			now.setDepartureDate(new DateTime(today.getYear(), today.getMonth(), today.getDayOfMonth()));
			dataHelper.saveList("Today", now);
			MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
			assertEquals(Arrays.asList("Today", "Later"), names((ListView) activity.findViewById(R.id.list)));
		} finally {
			// The default zone is global, so it is restored even when an assert fails.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void listBackedOutOfIsNotReopenedByARecreate() throws Exception {
		list("Trip", "Socks");
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		ListView listView = (ListView) controller.get().findViewById(R.id.list);
		// Tapping row 0 starts PackingList; the preference is then cleared as backing out would
		// leave it, and a recreate must show no new dialog and keep it empty.
		listView.performItemClick(null, 0, 0);
		TestSupport.idle();
		assertTrue(shadowOf(controller.get()).getNextStartedActivity() != null);
		pref(Preferences.SELECTED_FILE_NAME, ""); // as PackingList.onBackPressed leaves it
		int shown = ShadowDialog.getShownDialogs().size();
		controller.recreate();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals("", pref(Preferences.SELECTED_FILE_NAME));
	}

	/** Answers as the cloud connector: the cached copy of list 42 is "Old" by me; the server copy of any list is one item. */
	public static class Connector extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Paths with more than one segment ask for the cached copy of one list by id; only id
			// 42 has a row, made by me and named Old. Shorter paths get the server XML, one
			// category with one item.
			if (uri.getPathSegments().size() > 1) {
				MatrixCursor local = new MatrixCursor(new String[] {"originalxmlcontentid", "serveroriginalxmlcontent", "createdby", "listname"});
				if (uri.getLastPathSegment().equals("42"))
					local.addRow(new Object[] {"c1", "", "me", "Old"});
				return local;
			}
			MatrixCursor server = new MatrixCursor(new String[] {"serveroriginalxmlcontent"});
			server.addRow(new Object[] {"<listContent><packingList><category name='C'>\t\t<item name='x'/></category></packingList></listContent>"});
			return server;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	private static void download(MainMenuActivity activity, String id, String name, String createdBy) throws Exception {
		ListContent listContent = new ListContent();
		listContent.setListID(id);
		listContent.setListName(name);
		listContent.setCreatedBy(createdBy);
		// downloadList is private, so it is found and invoked by reflection with fixed
		// credentials, and idle lets its work finish before the checks.
		Method download = MainMenuActivity.class.getDeclaredMethod("downloadList", String.class, String.class, ListContent.class);
		download.setAccessible(true);
		download.invoke(activity, "me", "pw", listContent);
		TestSupport.idle();
	}

	@Test
	public void downloadShowsTheReasonAndReplacesTheRenamedRow() throws Exception {
		// Registers the stub under the app's provider authority so the download's queries reach
		// it.
		Robolectric.buildContentProvider(Connector.class).create(PackingListApplication.PROVIDER_NAME);
		list("Old", "Socks");
		list("Zed", "Socks");
		// The second file in folder order gets a date, so the date-sorted rows are in the
		// opposite order to the folder listing.
		Checklist second = load(com.solsazo.common.DataHelper.getFiles().get(1));
		second.setDepartureDate(new DateTime(2099, 0, 1));
		dataHelper.saveList(second.getName(), second);
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		// Zed made by someone else clashes with the local Zed, so the download fails and the alert
		// joins the failure and duplicate-name messages.
		download(activity, "7", "Zed", "someone else");
		assertEquals(context.getString(R.string.messageFailToDownloadList) + context.getString(R.string.messageDuplicateListName),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Id 42's cached copy is Old by me, so downloading it as New replaces the Old row, leaving
		// two rows: Zed and New.
		download(activity, "42", "New", "me");
		ArrayList<String> shown = names((ListView) activity.findViewById(R.id.list));
		assertEquals(2, shown.size());
		assertTrue(shown.toString(), shown.contains("Zed") && shown.contains("New"));
	}

	// --- shortcut picker and backup folder browser ---

	@Test
	public void shortcutPickerOnFirstRunShowsNoLists() {
		// No list has been written, so the picker shows no alert and no rows.
		Activity activity = Robolectric.buildActivity(CreateShortcutActivity.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void backupBrowserOpensTheFolderTapped() {
		// A DataHelper is built before the static BACKUP_FULLPATH is read on the next line.
		new DataHelper(context);
		File backup = new File(com.solsazo.common.DataHelper.BACKUP_FULLPATH);
		new File(backup, "PackingList").mkdirs();
		// A sibling folder whose name begins the same way, so tapping PackingList/ must open
		// exactly that folder and not this one.
		new File(backup, "PackingList-2024-06-10-15-30-00").mkdirs();
		BackupRestoreFileBrowser activity = Robolectric.buildActivity(BackupRestoreFileBrowser.class,
				new Intent(context, BackupRestoreFileBrowser.class).putExtra("isBackup", true)).setup().get();
		ListView listView = activity.getListView();
		int position = -1;
		// Finds the PackingList/ entry by its text; position stays -1 if no row matches.
		for (int i = 0; i < listView.getAdapter().getCount(); i++)
			if (listView.getAdapter().getItem(i).equals("PackingList/"))
				position = i;
		listView.performItemClick(null, position, position);
		assertEquals(new File(backup, "PackingList").getPath(), ((TextView) activity.findViewById(R.id.path)).getText().toString());
	}
}
