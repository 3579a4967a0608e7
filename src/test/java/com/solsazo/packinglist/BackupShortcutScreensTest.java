/*
 * Drives backup, restore, the home-screen shortcut and the bundled sample lists through real
 * screens under Robolectric, with every test starting from TestSupport.reset() and a main menu
 * built by TestSupport. A backup is checked by listing the folders it made and matching their
 * names against STAMPED. Folder choices go through a BackupRestoreFileBrowser built from the
 * intent the main menu started. The tests find rows by the text they show rather than by fixed
 * positions.
 */
package com.solsazo.packinglist;

import static com.solsazo.packinglist.TestSupport.contextMenu;
import static com.solsazo.packinglist.TestSupport.dataFile;
import static com.solsazo.packinglist.TestSupport.idle;
import static com.solsazo.packinglist.TestSupport.mainMenu;
import static com.solsazo.packinglist.TestSupport.press;
import static com.solsazo.packinglist.TestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.common.BackupRestoreFileBrowser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Backup and restore from the main screen, the home-screen shortcut, and the sample lists. */
@RunWith(RobolectricTestRunner.class)
public class BackupShortcutScreensTest {
    /**
     * Backup folder name: the prefix, four digits, then five groups of a dash and two digits;
     * matches() needs the whole name to fit.
     */
    private static final String STAMPED = "PackingList-\\d{4}(-\\d\\d){5}";
    private Application app;
    private MainMenuActivity main;

    @Before
    public void setUp() {
        // Runs before the main menu is built, so the screen loads its lists from the state the
        // reset leaves.
        reset();
        app = RuntimeEnvironment.getApplication();
        main = mainMenu();
    }

    /**
     * Linear scan of the adapter. Checklist rows compare by list name, and any other row object,
     * such as a browser entry, is compared with the text directly. Gives -1 when no row matches.
     */
    private static int position(ListView listView, String text) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object row = listView.getAdapter().getItem(i);
            if ((row instanceof Checklist ? ((Checklist) row).getName() : row).equals(text))
                return i;
        }
        return -1;
    }

    /**
     * idle() lets the work posted by the click finish, so the caller's next assertion sees its
     * effects.
     */
    private static void tap(ListView listView, String text) {
        int position = position(listView, text);
        listView.performItemClick(null, position, position);
        idle();
    }

    /** Backup dialog's Backup button; returns the dated folder it made. */
    private File backUp() {
        // The caller grants storage first; without the permission, the first test shows that this
        // menu item leads to a permission request.
        shadowOf(main).clickMenuItem(R.id.backup);
        press(DialogInterface.BUTTON_POSITIVE);
        File[] made = new File(com.solsazo.common.DataHelper.BACKUP_FULLPATH).listFiles();
        // One entry lets made[0] be taken as the folder just written, so this helper can run only
        // once per test.
        assertEquals(1, made.length);
        return made[0];
    }

    private BackupRestoreFileBrowser browser(Intent intent) {
        // setup() takes the browser through create, start and resume, so its list and buttons
        // exist before the test taps them.
        return Robolectric.buildActivity(BackupRestoreFileBrowser.class, intent).setup().get();
    }

    @Test
    public void backupAfterGrantingStorageAndIntoAChosenFolder() {
        shadowOf(main).clickMenuItem(R.id.backup);
        // Without the permission, the first Backup click only records a request. Granting it on
        // the shadow app and replaying the result callback lets the later backUp() go through.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        File backup = backUp();
        assertTrue(backup.getName().matches(STAMPED));
        assertTrue(new File(backup, "Survival Kit.xml").isFile());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.messageBackupComplete)));

        shadowOf(main).clickMenuItem(R.id.backup);
        press(DialogInterface.BUTTON_NEGATIVE); // Select folder
        // The negative button opens the folder browser instead of backing up, and isBackup tells
        // the browser which mode it is in.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isBackup", false));
        // the screen turned while choosing still backs up
        BackupRestoreFileBrowser browser = Robolectric.buildActivity(BackupRestoreFileBrowser.class, intent).setup().recreate().get();
        // The ../ row moves the browser up one folder before confirming, so the backup is made in
        // the parent of the folder it opened in.
        tap(browser.getListView(), "../");
        browser.findViewById(R.id.buttonCancel).performClick(); // the action button, on the right
        idle();
        // The path view names the folder the browser is showing, which is where the new dated
        // folder must be.
        File shown = new File(((TextView) browser.findViewById(R.id.path)).getText().toString());
        File[] made = shown.listFiles((dir, name) -> name.matches(STAMPED));
        assertEquals(1, made.length);
        assertTrue(new File(made[0], "Survival Kit.xml").isFile());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void restoreBringsBackADeletedListAndReloadsTheRows() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File backup = backUp();
        // a list from another backup, with a dot in its name
        Files.copy(new File(backup, "Survival Kit.xml").toPath(), new File(backup, "Survival Kit 2.0.xml").toPath());
        ListView lists = (ListView) main.findViewById(R.id.list);
        // Menu.FIRST + 1 followed by the positive button deletes Survival Kit, so the restore has
        // something to bring back.
        contextMenu(main, Menu.FIRST + 1, position(lists, "Survival Kit"));
        press(DialogInterface.BUTTON_POSITIVE);

        shadowOf(main).clickMenuItem(R.id.restore);
        ShadowActivity.IntentForResult restore = shadowOf(main).getNextStartedActivityForResult();
        // receiveResult below hands this same intent back to reach the main menu's handler for
        // request code 40.
        assertEquals(40, restore.requestCode);
        BackupRestoreFileBrowser browser = browser(restore.intent);
        // Folders are listed by name with a trailing slash, so the dated folder is opened that
        // way.
        tap(browser.getListView(), backup.getName() + "/");
        browser.findViewById(R.id.buttonCancel).performClick();
        press(DialogInterface.BUTTON_POSITIVE); // confirm
        assertTrue(dataFile("Survival Kit.xml").isFile());
        assertTrue(browser.isFinishing());
        // RESULT_CANCELED is enough for the main menu to rebuild its rows, so the list view is
        // looked up again afterwards.
        shadowOf(main).receiveResult(restore.intent, Activity.RESULT_CANCELED, null);
        lists = (ListView) main.findViewById(R.id.list);
        assertTrue(position(lists, "Survival Kit") >= 0);
        // A file name containing a dot keeps the full list name Survival Kit 2.0, and the list
        // loads with more than five items.
        assertTrue(((Checklist) lists.getAdapter().getItem(position(lists, "Survival Kit 2.0"))).getTotalCount() > 5);
    }

    @Test
    public void shortcutOpensItsListOrSaysItIsGone() {
        // Picking a row makes the picker return an install-shortcut intent, with the launch intent
        // nested under EXTRA_SHORTCUT_INTENT.
        CreateShortcutActivity picker = Robolectric.buildActivity(CreateShortcutActivity.class).setup().get();
        tap((ListView) picker.findViewById(R.id.list), "Survival Kit");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", result.getAction());
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("Survival Kit", shortcut.getStringExtra("listName"));

        // A main menu started with the shortcut intent opens PackingList at once and stores the
        // list name as the selected file.
        MainMenuActivity launched = Robolectric.buildActivity(MainMenuActivity.class, shortcut).setup().get();
        idle();
        assertEquals(PackingList.class.getName(), shadowOf(launched).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Survival Kit", new com.solsazo.common.ApplicationUtility(main).getPreferences().getString(Preferences.SELECTED_FILE_NAME, ""));

        // The same shortcut on a deleted list must show an alert rather than open the list.
        assertTrue(dataFile("Survival Kit.xml").delete());
        Robolectric.buildActivity(MainMenuActivity.class, shortcut).setup();
        idle();
        assertEquals("List - Survival Kit no longer exists. You may remove the shortcut or re-create the list.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sampleListsLoadWithTheirItems() {
        ListView lists = (ListView) main.findViewById(R.id.list);
        HashSet<String> names = new HashSet<String>();
        for (int i = 0; i < lists.getAdapter().getCount(); i++) {
            Checklist list = (Checklist) lists.getAdapter().getItem(i);
            names.add(list.getName());
            // Each sample must have at least two categories and more than five items; the list
            // name is the failure message.
            assertTrue(list.getName(), list.getCategories().size() > 1 && list.getTotalCount() > 5);
        }
        // Comparing sets checks the names exactly, so a missing or extra sample list fails and
        // order does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("Survival Kit", "International Trip Packing List",
                "Packing List For Traveling With Kids", "packingmasterlist")), names);
    }
}
