/*
 * Drives the main screen of lists under Robolectric. Each test starts from TestSupport.reset(),
 * saves a list named Beach with two destinations and a flight, and rebuilds the main menu so that
 * row is shown. The tests pick entries of the options menu, the row context menu and the dialogs
 * they open. They then check the files in the data folder, the rows of the list view, the shared
 * preferences and the intents the activity started. Helpers find a row's position by list name,
 * type into fields of the latest dialog and read the latest alert's message, and tearDown restores
 * the static purchase flag that one test clears.
 */
package com.solsazo.packinglist;

import static com.solsazo.packinglist.TestSupport.dataFile;
import static com.solsazo.packinglist.TestSupport.latestDialog;
import static com.solsazo.packinglist.TestSupport.mainMenu;
import static com.solsazo.packinglist.TestSupport.press;
import static com.solsazo.packinglist.TestSupport.readList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.common.CustomAdView;
import com.solsazo.common.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs of the main screen (the list of lists), run from its menus and dialogs on lists made up
 * for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
    /**
     * Rebuilt by mainMenu() whenever lists change on disk so its adapter reads them again; the
     * helpers below always look at the current instance.
     */
    private MainMenuActivity main;

    @Before
    public void setUp() {
        TestSupport.reset();
        // This first main menu serves as the context for DataHelper; the second build after saving
        // is the one whose rows include Beach.
        main = mainMenu();
        Checklist trip = new Checklist("Beach");
        // Two destinations separated by a semicolon; the weather test picks the second of them
        // from a chooser.
        trip.setDestination("Nice; Rome");
        trip.setFlightInfo("AF 7");
        new DataHelper(main).saveList("Beach", trip);
        main = mainMenu();
    }

    @After
    public void tearDown() {
        // needPurchaseNoAds is static and so outlives a test; the weather test sets it false, and
        // this puts it back before the next test.
        PackingListApplication.needPurchaseNoAds = true;
    }

    /**
     * Scans the adapter instead of assuming an order, since rows can be sorted; returns -1 when no
     * row has that name, which is how a deleted list is shown to be gone.
     */
    private int position(String name) {
        ListView lists = (ListView) main.findViewById(R.id.list);
        for (int i = 0; i < lists.getAdapter().getCount(); i++)
            if (((Checklist) lists.getAdapter().getItem(i)).getName().equals(name))
                return i;
        return -1;
    }

    /** Picks an entry of the context menu of the row showing the list. */
    private void contextMenu(int item, String name) {
        TestSupport.contextMenu(main, item, position(name));
    }

    /**
     * Looks only in the latest dialog, so it must be called after the dialog that owns the field
     * is shown.
     */
    private static void type(int id, String text) {
        ((EditText) latestDialog().findViewById(id)).setText(text);
    }

    private static String message() {
        // Reads the latest AlertDialog, not the latest dialog of any kind.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void rowShowsDestinationAndProgressAndTapOpensTheList() {
        // Checks the first item of the Survival Kit list and saves it, so that row's progress
        // becomes one checked item out of its total.
        Checklist kit = readList(main, "Survival Kit");
        kit.getCategories().get(0).getItems().get(0).setChecked(true);
        new DataHelper(main).saveList("Survival Kit", kit);
        // Rebuilt so the adapter picks up the saved change.
        main = mainMenu();
        ListView lists = (ListView) main.findViewById(R.id.list);
        View row = lists.getAdapter().getView(position("Survival Kit"), null, lists);
        // The date line begins with the progress as (checked/total), so one checked item gives the
        // prefix (1/.
        assertTrue(((TextView) row.findViewById(R.id.listDate)).getText().toString().startsWith("(1/"));
        row = lists.getAdapter().getView(position("Beach"), null, lists);
        assertEquals("Nice; Rome", ((TextView) row.findViewById(R.id.listDestination)).getText().toString());

        // Opening a row stores its name as the selected file and starts PackingList with newList
        // false.
        PackingList list = TestSupport.openList(main, "Beach");
        assertEquals("Beach", new com.solsazo.common.ApplicationUtility(main).getPreferences().getString(Preferences.SELECTED_FILE_NAME, ""));
        assertFalse(list.getIntent().getBooleanExtra("newList", true));
    }

    /** Options "New list", past the tip, then OK on the typed name. */
    private void newList(String name) {
        // The first OK closes a tip shown before the name prompt; the second confirms the typed
        // name.
        shadowOf(main).clickMenuItem(R.id.newList);
        press(DialogInterface.BUTTON_POSITIVE); // the tip
        type(R.id.simpleEditText, name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void newListIsWrittenAndOpenedAndBadNamesAreRefused() {
        // Each bad name gets its own message: a blank name, a name equal to the existing Beach
        // list, and one containing a slash.
        newList(" ");
        assertEquals(main.getString(R.string.messageMissingListName), message());
        newList("Beach");
        assertEquals(main.getString(R.string.messageDuplicateListName), message());
        newList("a/b");
        assertEquals(main.getString(R.string.messageSpecialCharacterInListName), message());

        // A good name writes Ski.xml at once, starts PackingList with newList true, and adds a
        // row.
        newList("Ski");
        assertTrue(dataFile("Ski.xml").isFile());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PackingList.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("newList", false));
        assertTrue(position("Ski") >= 0);
    }

    @Test
    public void editDetailsRenameAndDelete() {
        // Context menu entries counted from Menu.FIRST: the first opens the details dialog, +1
        // deletes and +2 renames, as the steps below show.
        contextMenu(Menu.FIRST, "Beach");
        type(R.id.editTextDestination, "Oslo");
        type(R.id.editTextNote, "winter");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Oslo", readList(main, "Beach").getDestination());
        assertEquals("winter", readList(main, "Beach").getNote());

        // The rename prompt starts filled with the current name; renaming moves the file, so
        // Beach.xml is gone and the details saved above are found under Fjords.
        contextMenu(Menu.FIRST + 2, "Beach");
        assertEquals("Beach", ((EditText) latestDialog().findViewById(R.id.simpleEditText)).getText().toString());
        type(R.id.simpleEditText, "Fjords");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dataFile("Beach.xml").exists());
        assertEquals("Oslo", readList(main, "Fjords").getDestination());

        // Delete asks for confirmation; after OK both the file and the row are gone.
        contextMenu(Menu.FIRST + 1, "Fjords");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dataFile("Fjords.xml").exists());
        assertEquals(-1, position("Fjords"));
    }

    @Test
    public void weatherAndFlightNeedThePurchaseThenSearchTheChosenDestination() {
        // While the purchase flag is set, the weather entry shows a prompt and starts no activity.
        contextMenu(Menu.FIRST + 4, "Beach");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(latestDialog().isShowing()); // the purchase prompt

        PackingListApplication.needPurchaseNoAds = false;
        contextMenu(Menu.FIRST + 4, "Beach");
        // With two destinations a chooser appears; item 1 is Rome, the part after the semicolon,
        // and the query joins weather and Rome with a plus.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("http://www.google.com/search?q=weather+Rome", search.getDataString());

        contextMenu(Menu.FIRST + 5, "Beach");
        // The flight entry opens no chooser; the flight text goes into the query encoded, its
        // space as %20.
        assertEquals("http://www.google.com/search?q=flight+AF%207", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void recoverSampleListAndSortByDate() {
        // Deletes the sample list first so the recover menu has something to restore.
        contextMenu(Menu.FIRST + 1, "Survival Kit");
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(main).clickMenuItem(R.id.recoverMasterList);
        // Item 2 of the recover chooser restores Survival Kit here; OK then writes the file back
        // and adds the row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dataFile("Survival Kit.xml").isFile());
        assertTrue(position("Survival Kit") >= 0);

        Checklist beach = readList(main, "Beach");
        beach.setDepartureDate(DateTime.tomorrow());
        new DataHelper(main).saveList("Beach", beach);
        // The name sort comes first so the date choice is a real change of order; Beach, leaving
        // tomorrow, must then head the list.
        shadowOf(main).clickMenuItem(R.id.sortListByName);
        shadowOf(main).clickMenuItem(R.id.sortListByDate);
        assertEquals(0, position("Beach"));
        // two trips that left on the same past day are equal in that order, either way round
        Checklist hike = new Checklist("Hike"), ski = new Checklist("Ski");
        hike.setDepartureDate(DateTime.yesterday());
        ski.setDepartureDate(DateTime.yesterday());
        assertEquals(0, new ListCompareByDate().compare(hike, ski));
        assertEquals(0, new ListCompareByDate().compare(ski, hike));
        // a trip still under way comes before the upcoming Beach, so also before a trip that is over
        Checklist camp = new Checklist("Camp");
        camp.setDepartureDate(DateTime.yesterday());
        // Departure is moved back to two days ago and return is tomorrow, so the trip is under way
        // today.
        camp.getDepartureDate().addDays(-1);
        camp.setReturnDate(DateTime.tomorrow());
        assertTrue(new ListCompareByDate().compare(camp, beach) < 0 && new ListCompareByDate().compare(camp, hike) < 0);
    }

    @Test
    public void settingsAndAbout() {
        shadowOf(main).clickMenuItem(R.id.settings);
        // Settings starts the Preferences activity.
        assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.about);
        // About shows an alert whose message begins with the version.
        assertTrue(message().startsWith("Version "));
    }

    @Test
    public void getFullVersionOpensTheStorePage() {
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // The ad view is found by position: the second child of the first child of the content
        // root, so the layout must keep that order.
        CustomAdView ad = (CustomAdView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        ad.findViewById(R.id.buttonGetFullVersion).performClick();
        // The started intent is read from the application's shadow, not the activity's, because
        // that is where this click's intent is recorded.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/developer"));
    }
}
