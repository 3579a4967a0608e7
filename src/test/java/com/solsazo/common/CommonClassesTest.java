/*
 * Robolectric tests that drive the app's activities and check what the common helpers produce:
 * list files saved after a drag or a save, html dialogs, a send intent, a permission prompt, name
 * sorting and a stored preference. Each test starts after TestSupport.reset with a freshly set-up
 * MainMenuActivity, and several rebuild that activity to observe a later start. Results are read
 * back from disk through DataHelper, from the shadows of the activity and alert dialogs, or from
 * the app's SharedPreferences.
 */
package com.solsazo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solsazo.packinglist.Category;
import com.solsazo.packinglist.Checklist;
import com.solsazo.packinglist.DataHelper;
import com.solsazo.packinglist.Item;
import com.solsazo.packinglist.MainMenuActivity;
import com.solsazo.packinglist.PackingList;
import com.solsazo.packinglist.Preferences;
import com.solsazo.packinglist.R;
import com.solsazo.packinglist.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs of the com.solsazo.common classes, through the app's screens (a first start seeds the
 * sample lists), and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonClassesTest {
    /**
     * Application context from Robolectric, used for resources, preferences and DataHelper.
     */
    private Application app;
    private MainMenuActivity main;

    /**
     * TestSupport.reset runs before the activity is built; the help test counts on this build
     * being the first start.
     */
    @Before
    public void startApp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    @Test
    public void dragByHandleInManualSortMovesCategory() {
        // Saving SELECTED_FILE_NAME before PackingList is built makes it open that list.
        new ApplicationUtility(app).savePreferences(Preferences.SELECTED_FILE_NAME, "Survival Kit");
        PackingList packingList = Robolectric.buildActivity(PackingList.class).setup().get();
        ExpandableListView listView = packingList.findViewById(R.id.myList);
        String first = ((Category) listView.getExpandableListAdapter().getGroup(0)).getName();
        String second = ((Category) listView.getExpandableListAdapter().getGroup(1)).getName();

        shadowOf(packingList).clickMenuItem(R.id.sortManually);
        // Idling the main looper runs work posted by the menu click before the rows and their drag
        // handles are read.
        shadowOf(Looper.getMainLooper()).idle();
        View handle = listView.getChildAt(0).findViewById(R.id.draggerImageView);
        Rect from = new Rect();
        handle.getDrawingRect(from);
        // The handle's drawing rect is in its own coordinates; offsetting it into the list's
        // coordinates gives a touch point for dispatchTouchEvent on the list.
        listView.offsetDescendantRectToMyCoords(handle, from);
        // Group 1's packed position is flattened and made relative to the first visible row to get
        // its child index; for example flat position 3 with first visible 0 is child 3.
        View target = listView.getChildAt(listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)) - listView.getFirstVisiblePosition());
        // Dropping at the middle of the second group's row should place the first group below it.
        int toY = target.getTop() + target.getHeight() / 2;
        touch(listView, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        touch(listView, MotionEvent.ACTION_MOVE, from.centerX(), toY);
        touch(listView, MotionEvent.ACTION_UP, from.centerX(), toY);

        // The order is checked in the saved file rather than the adapter, so the test passes only
        // if the drop was persisted.
        Checklist saved = new Checklist("Survival Kit");
        new DataHelper(app).loadList(saved.getName(), saved);
        assertEquals(second, saved.getCategories().get(0).getName());
        assertEquals(first, saved.getCategories().get(1).getName());
    }

    @Test
    public void helpFromMenuAndFirstStartsShowHtmlViews() {
        // the first start showed the help page; the next start the release notes, once
        assertEquals(html(R.raw.help), shownHtml());
        main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertEquals(html(R.raw.releasenotes), shownHtml());
        // A third start must open no new alert, so the latest dialog is still the same object.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        // The help menu item reopens the help page.
        shadowOf(main).clickMenuItem(R.id.help);
        assertEquals(html(R.raw.help), shownHtml());
    }

    @Test
    public void sendFromListContextMenuAttachesListFile() {
        ListView lists = main.findViewById(R.id.list);
        Checklist list = (Checklist) lists.getAdapter().getItem(0);
        // Item Menu.FIRST + 3 of the context menu on row 0 is the send action for the list read
        // above.
        TestSupport.contextMenu(main, Menu.FIRST + 3, 0);

        // The started activity is a chooser; the send intent itself travels in its EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(list.getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream URI's path must point at the list's xml file under DataHelper.FULLPATH, and
        // that file must exist.
        File attachment = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(DataHelper.FULLPATH, list.getName() + ".xml"), attachment);
        assertTrue(attachment.isFile());
    }

    @Test
    public void backupAsksForStoragePermission() {
        shadowOf(main).clickMenuItem(R.id.backup);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Feeding a denial back to the activity must show the storage-permission message.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.commonMessageStoragePermissionDenied), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void listWithQuotesAndAmpersandsSurvivesSaveAndLoad() {
        // Names, notes and destination mix apostrophes, ampersands, double quotes and angle
        // brackets, each of which must be escaped in the saved XML and restored on load.
        Checklist list = new Checklist("Tom's & Jerry's");
        list.setDestination("Rock 'n' Roll & \"Blues\" <Club>");
        list.setNote("a & b isn't \"c\"");
        Category category = new Category("Food & \"Drinks\"");
        category.setNote("Ben & Jerry's");
        Item item = new Item("Fish 'n' <Chips>");
        item.setNote("salt & \"vinegar\"");
        category.setItems(new ArrayList<Item>());
        category.getItems().add(item);
        list.setCategories(new ArrayList<Category>());
        list.getCategories().add(category);
        DataHelper dataHelper = new DataHelper(app);
        dataHelper.saveList(list.getName(), list);

        // Loading into a fresh Checklist of the same name reads the saved file back.
        Checklist loaded = new Checklist(list.getName());
        dataHelper.loadList(list.getName(), loaded);
        assertEquals(list.getDestination(), loaded.getDestination());
        assertEquals(list.getNote(), loaded.getNote());
        Category loadedCategory = loaded.getCategories().get(0);
        assertEquals(category.getName(), loadedCategory.getName());
        assertEquals(category.getNote(), loadedCategory.getNote());
        assertEquals(item.getName(), loadedCategory.getItems().get(0).getName());
        assertEquals(item.getNote(), loadedCategory.getItems().get(0).getNote());
    }

    @Test
    public void sortByNameIgnoresCase() {
        // A lowercase name is added, and the activity is rebuilt so that its list includes it.
        new DataHelper(app).saveList("apple", new Checklist("apple"));
        main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.sortListByName);

        ListAdapter adapter = ((ListView) main.findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((Checklist) adapter.getItem(i)).getName());
        List<String> expected = new ArrayList<String>(names);
        // A case-sensitive order puts any name starting with an uppercase letter before "apple",
        // so this check and the next fail unless case is ignored.
        expected.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(expected, names);
        assertEquals("apple", names.get(0));
    }

    @Test
    public void weightOptionIsStoredAsBoolean() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // Finds the weight preference's row in the settings list by identity and clicks it to open
        // its choice dialog.
        ListPreference weight = (ListPreference) settings.findPreference(Preferences.WEIGHT_OPTION);
        ListView listView = settings.getListView();
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
            if (listView.getAdapter().getItem(i) == weight)
                listView.performItemClick(null, i, i);
        // Picks entry 1 of the weight options.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // the choice closes the dialog through a post on its window, which Robolectric does not run
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored object must be Boolean false rather than a string, since ItemDetailHelper
        // reads WEIGHT_OPTION with getBoolean, which throws ClassCastException on a string value.
        Object stored = app.getSharedPreferences(app.getString(R.string.appName), Context.MODE_PRIVATE).getAll().get(Preferences.WEIGHT_OPTION);
        assertEquals(Boolean.FALSE, stored);
        assertEquals(app.getResources().getStringArray(R.array.listPrefArrayWeightOption)[1], weight.getSummary());
    }

    private static void touch(View view, int action, int x, int y) {
        // Down and event times are both now and meta state is 0; the event goes back to its pool
        // after dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private String html(int rawResId) {
        // Reads the raw html resource so it can be compared with what the dialog loaded.
        return new FileUtility(app).readFileToString(rawResId);
    }

    private static String shownHtml() {
        // The html dialogs are alert dialogs whose view is a WebView; the page is taken from its
        // last loadDataWithBaseURL call.
        WebView webView = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
