package com.solsazo.packinglist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.solsazo.common.DataHelper;
import com.solsazo.common.LongWaitingThread;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Drives the app's own screens under Robolectric for the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the main looper until two passes in a row find no LongWaitingThread working, since a
     * finished one may start the next step (at most 20 s).
     */
    public static void idle() {
        // After 20 s the loop stops without failing, whatever is still running.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean working = false;
            // Every live thread in the JVM is scanned, not only those started by the current test.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                working |= thread instanceof LongWaitingThread && thread.isAlive();
            // quiet counts passes in a row with no worker alive; any live worker resets it to 0.
            quiet = working ? 0 : quiet + 1;
            if (working) {
                try {
                    // A short sleep lets the workers progress before the next looper pass.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Clears the app's static state left over from another test, and gives the data folder free
     * space: Robolectric reports none, and every save checks it first.
     */
    public static void reset() {
        // getLocations(true) and getLuggages(true) load them again when a test needs them.
        PackingListApplication.setLocations(null);
        PackingListApplication.setLuggages(null);
        PackingListApplication.inMassChangeMode = false;
        // Free space is registered only for the app's external files folder.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
    }

    /** The launcher screen on the current data folder, with its first-run dialogs closed. */
    public static MainMenuActivity mainMenu() {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        // First-run dialogs are closed, so the latest-dialog helpers see only the ones the test
        // opens.
        dismissDialogs();
        return activity;
    }

    /** Taps the list's row on the main screen and starts the list screen it asks for. */
    public static PackingList openList(MainMenuActivity mainMenu, String name) {
        ListView lists = (ListView) mainMenu.findViewById(R.id.list);
        for (int i = 0; i < lists.getAdapter().getCount(); i++) {
            if (((Checklist) lists.getAdapter().getItem(i)).getName().equals(name)) {
                // Passes the row's view, with the position also used as the id.
                lists.performItemClick(lists.getAdapter().getView(i, null, lists), i, i);
                idle();
                return start(PackingList.class, mainMenu);
            }
        }
        throw new AssertionError("no list " + name);
    }

    /** Starts the activity that the given one asked for last. */
    public static <T extends Activity> T start(Class<T> type, Activity from) {
        // Takes the newest started intent off the queue, so each started intent is used once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Picks an entry of a context menu opened on the row the menu info names. */
    public static void contextMenu(Activity activity, int itemId, final ContextMenu.ContextMenuInfo info) {
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    /** The same, on row position of a list. */
    public static void contextMenu(Activity activity, int itemId, int position) {
        contextMenu(activity, itemId, new AdapterView.AdapterContextMenuInfo(null, position, position));
    }

    /** The same, on a group (child -1) or child row of an expandable list. */
    public static void contextMenu(Activity activity, int itemId, int group, int child) {
        // A negative child means the group row; both forms pack group and child into one long.
        long position = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
        contextMenu(activity, itemId, new ExpandableListView.ExpandableListContextMenuInfo(null, position, 0));
    }

    /** Picks an entry of the latest list dialog by its text. */
    public static void choose(String entry) {
        ListView listView = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
            if (listView.getAdapter().getItem(i).toString().equals(entry)) {
                listView.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no entry " + entry);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest AlertDialog (DialogInterface.BUTTON_POSITIVE etc). */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    public static void dismissDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        idle();
    }

    public static File dataFile(String name) {
        return new File(DataHelper.FULLPATH, name);
    }

    /** Reads a list back from its file in the data folder. */
    public static Checklist readList(Activity context, String name) {
        Checklist list = new Checklist();
        // Uses the packinglist DataHelper, not the one in com.solsazo.common.
        new com.solsazo.packinglist.DataHelper(context).loadList(name, list);
        return list;
    }
}
